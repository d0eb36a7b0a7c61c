/*
 * Stand-in for the remote image service that ImageWorkerExThumbimgClientImpl calls, which can't be
 * had here. It serves the client's paths on loopback and does the image work with javax.imageio and
 * java.awt; only what the client calls is here. Start: ImageServiceStub [port], 8080 when none.
 */
package imageservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.apache.commons.fileupload.MultipartStream;

public class ImageServiceStub implements HttpHandler {
	private static final Pattern PART_NAME = Pattern.compile("\\bname=\"([^\"]*)\"");

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("image service stand-in on http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
				+ server.getAddress().getPort() + "/");
	}

	/**
	 * Port 0 takes a free port; the server's address tells which.
	 */
	public static HttpServer start(int port) throws IOException {
		System.setProperty("java.awt.headless", "true");
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new ImageServiceStub());
		server.start();
		return server;
	}

	public void handle(HttpExchange exchange) throws IOException {
		JsonObject reply = new JsonObject();
		try {
			Map<String, byte[]> parts = readParts(exchange);
			if (parts.get("inparam") == null) {
				throw new IllegalArgumentException("inparam is missing");
			}
			JsonObject in = JsonParser.parseString(new String(parts.get("inparam"), "UTF-8")).getAsJsonObject();
			String format = opt(in, "format") == null ? "jpg" : in.get("format").getAsString();
			Integer quality = opt(in, "quality") == null ? null : in.get("quality").getAsInt();
			String path = exchange.getRequestURI().getPath();
			// the last two segments name the operation, such as "thumbimg/quadrate"
			String op = path.substring(path.lastIndexOf('/', path.lastIndexOf('/') - 1) + 1);
			List<BufferedImage> out = process(op, in, parts);
			JsonArray imglist = new JsonArray();
			for (BufferedImage image : out) {
				byte[] bytes = encode(image, format, quality);
				JsonObject info = new JsonObject();
				info.addProperty("imgdata", Base64.getEncoder().encodeToString(bytes));
				info.addProperty("imgsize", bytes.length);
				imglist.add(info);
			}
			reply.addProperty("result", "true");
			reply.addProperty("format", format);
			if (op.startsWith("thumbimg/") || op.equals("crop/margins")) {
				reply.add("imglist", imglist);
			} else {
				// annotate and overlay reply with one flat image
				reply.add("imgdata", imglist.get(0).getAsJsonObject().get("imgdata"));
				reply.add("imgsize", imglist.get(0).getAsJsonObject().get("imgsize"));
			}
		} catch (Exception ex) {
			reply = new JsonObject();
			reply.addProperty("result", "false");
			reply.addProperty("fault", ex.getMessage() != null ? ex.getMessage() : ex.toString());
		}
		byte[] body = reply.toString().getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(body);
		os.close();
	}

	private static List<BufferedImage> process(String op, JsonObject in, Map<String, byte[]> parts) throws IOException {
		BufferedImage image = readImage(parts, "imgdata");
		int w = image.getWidth();
		int h = image.getHeight();
		List<BufferedImage> out = new ArrayList<BufferedImage>();
		if (op.equals("thumbimg/quadrate")) {
			for (JsonElement e : in.getAsJsonArray("sizes")) {
				int n = e.getAsJsonObject().get("size").getAsInt();
				int side = Math.min(w, h);
				out.add(scale(image.getSubimage((w - side) / 2, (h - side) / 2, side, side), n, n));
			}
		} else if (op.equals("thumbimg/square")) {
			for (JsonElement e : in.getAsJsonArray("sizes")) {
				int n = e.getAsJsonObject().get("size").getAsInt();
				BufferedImage inside = fit(image, n, n);
				BufferedImage box = new BufferedImage(n, n, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = box.createGraphics();
				g.setColor(Color.WHITE);
				g.fillRect(0, 0, n, n);
				g.drawImage(inside, (n - inside.getWidth()) / 2, (n - inside.getHeight()) / 2, null);
				g.dispose();
				out.add(box);
			}
		} else if (op.equals("thumbimg/sizes") || op.equals("thumbimg/sizesex")) {
			for (JsonElement e : in.getAsJsonArray("sizes")) {
				JsonObject size = e.getAsJsonObject();
				String[] box = size.get("size").getAsString().split("x");
				if (box.length != 2) {
					throw new IllegalArgumentException("size is not WxH: " + size.get("size").getAsString());
				}
				int bw = Integer.parseInt(box[0].trim());
				int bh = Integer.parseInt(box[1].trim());
				boolean keep = op.equals("thumbimg/sizes") || num(size, "keepratio", 0) == 1;
				BufferedImage scaled = keep ? fit(image, bw, bh) : scale(image, bw, bh);
				JsonElement sharpen = opt(size, "sharpen");
				if (sharpen != null) {
					scaled = sharpen(scaled, num(sharpen.getAsJsonObject(), "radius", 0),
							num(sharpen.getAsJsonObject(), "sigma", 1));
				}
				out.add(scaled);
			}
		} else if (op.equals("thumbimg/widths") || op.equals("thumbimg/heights")) {
			boolean byWidth = op.equals("thumbimg/widths");
			int limit = (int) num(in, byWidth ? "height" : "width", 0);
			for (JsonElement e : in.getAsJsonArray(byWidth ? "widths" : "heights")) {
				int n = e.getAsJsonObject().get(byWidth ? "width" : "height").getAsInt();
				BufferedImage scaled = byWidth ? scale(image, n, side((double) h * n / w))
						: scale(image, side((double) w * n / h), n);
				if (limit > 0 && byWidth && scaled.getHeight() > limit) {
					scaled = scaled.getSubimage(0, 0, n, limit);
				} else if (limit > 0 && !byWidth && scaled.getWidth() > limit) {
					scaled = scaled.getSubimage(0, 0, limit, n);
				}
				out.add(scaled);
			}
		} else if (op.equals("crop/margins")) {
			int l = (int) num(in, "lmargin", 0);
			int t = (int) num(in, "tmargin", 0);
			out.add(image.getSubimage(l, t, w - l - (int) num(in, "rmargin", 0), h - t - (int) num(in, "bmargin", 0)));
		} else if (op.equals("annotateimg/withstream") || op.equals("annotateimg/watermark")) {
			Graphics2D g = image.createGraphics();
			for (JsonElement e : in.getAsJsonArray("textinfo")) {
				JsonObject info = e.getAsJsonObject();
				JsonElement fontinfo = opt(info, "fontinfo");
				JsonObject font = fontinfo == null ? null : fontinfo.getAsJsonObject();
				g.setFont(new Font(opt(font, "fontname") == null ? "SansSerif" : font.get("fontname").getAsString(),
						Font.PLAIN, (int) num(font, "fontsize", 12)));
				FontMetrics metrics = g.getFontMetrics();
				String text = info.get("text").getAsString();
				Color color = Color.decode(opt(info, "color") == null ? "#000000" : info.get("color").getAsString());
				if (op.equals("annotateimg/withstream")) {
					String[] rect = info.get("rectangle").getAsString().split(",");
					int x = Integer.parseInt(rect[0].trim());
					int y = Integer.parseInt(rect[1].trim());
					g.setClip(x, y, Integer.parseInt(rect[2].trim()), Integer.parseInt(rect[3].trim()));
					g.setColor(color);
					g.drawString(text, x, y + metrics.getAscent());
					g.setClip(null);
				} else {
					int position = (int) num(info, "position", 9);
					if (position < 1 || position > 9) {
						throw new IllegalArgumentException("position is not 1-9: " + position);
					}
					int bw = metrics.stringWidth(text) + 4;
					int bh = metrics.getHeight() + 4;
					int x = (w - bw) * ((position - 1) % 3) / 2;
					int y = (h - bh) * ((position - 1) / 3) / 2;
					if (opt(info, "bgcolor") != null) {
						g.setColor(Color.decode(info.get("bgcolor").getAsString()));
						g.fillRect(x, y, bw, bh);
					}
					g.setColor(color);
					g.drawString(text, x + 2, y + 2 + metrics.getAscent());
				}
			}
			g.dispose();
			out.add(image);
		} else if (op.equals("operateimg/overlay")) {
			BufferedImage overlay = readImage(parts, "overlaydata");
			Graphics2D g = image.createGraphics();
			g.drawImage(overlay, w - overlay.getWidth() - (int) num(in, "rmargin", 0),
					h - overlay.getHeight() - (int) num(in, "bmargin", 0), null);
			g.dispose();
			out.add(image);
		} else {
			throw new IllegalArgumentException("unknown operation " + op);
		}
		return out;
	}

	private static Map<String, byte[]> readParts(HttpExchange exchange) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		int at = type == null ? -1 : type.indexOf("boundary=");
		if (at < 0) {
			throw new IllegalArgumentException("not multipart/form-data");
		}
		byte[] boundary = type.substring(at + "boundary=".length()).replace("\"", "").getBytes("ISO-8859-1");
		MultipartStream stream = new MultipartStream(exchange.getRequestBody(), boundary, 4096, null);
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		boolean more = stream.skipPreamble();
		while (more) {
			Matcher name = PART_NAME.matcher(stream.readHeaders());
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			stream.readBodyData(body);
			if (name.find()) {
				parts.put(name.group(1), body.toByteArray());
			}
			more = stream.readBoundary();
		}
		return parts;
	}

	private static BufferedImage readImage(Map<String, byte[]> parts, String name) throws IOException {
		byte[] data = parts.get(name);
		BufferedImage image = data == null ? null : ImageIO.read(new ByteArrayInputStream(data));
		if (image == null) {
			throw new IllegalArgumentException(name + (data == null ? " is missing" : " is not an image"));
		}
		return copy(image, BufferedImage.TYPE_INT_ARGB, null);
	}

	private static byte[] encode(BufferedImage image, String format, Integer quality) throws IOException {
		Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName(format);
		if (!writers.hasNext()) {
			throw new IllegalArgumentException("unsupported format " + format);
		}
		ImageWriter writer = writers.next();
		boolean jpeg = format.equalsIgnoreCase("jpg") || format.equalsIgnoreCase("jpeg");
		if (jpeg || format.equalsIgnoreCase("bmp")) {
			// these formats hold no alpha
			image = copy(image, BufferedImage.TYPE_INT_RGB, Color.WHITE);
		}
		ImageWriteParam param = writer.getDefaultWriteParam();
		if (jpeg && quality != null) {
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			param.setCompressionQuality(quality / 100f);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageOutputStream out = ImageIO.createImageOutputStream(bytes);
		writer.setOutput(out);
		writer.write(null, new IIOImage(image, null, null), param);
		writer.dispose();
		out.close();
		return bytes.toByteArray();
	}

	/**
	 * Unsharp mask: the image plus its difference from a Gaussian blur of it.
	 */
	private static BufferedImage sharpen(BufferedImage image, double radius, double sigma) {
		if (sigma <= 0) {
			throw new IllegalArgumentException("sigma must be above 0");
		}
		int r = radius > 0 ? (int) Math.ceil(radius) : (int) Math.ceil(3 * sigma);
		float[] kernel = new float[2 * r + 1];
		float sum = 0;
		for (int i = -r; i <= r; i++) {
			kernel[i + r] = (float) Math.exp(-i * i / (2 * sigma * sigma));
			sum += kernel[i + r];
		}
		for (int i = 0; i < kernel.length; i++) {
			kernel[i] /= sum;
		}
		BufferedImage blur = new ConvolveOp(new Kernel(kernel.length, 1, kernel), ConvolveOp.EDGE_NO_OP, null).filter(image,
				null);
		blur = new ConvolveOp(new Kernel(1, kernel.length, kernel), ConvolveOp.EDGE_NO_OP, null).filter(blur, null);
		BufferedImage out = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				int a = image.getRGB(x, y);
				int b = blur.getRGB(x, y);
				int c = a & 0xff000000;
				for (int shift = 0; shift <= 16; shift += 8) {
					int v = 2 * (a >> shift & 255) - (b >> shift & 255);
					c |= Math.min(255, Math.max(0, v)) << shift;
				}
				out.setRGB(x, y, c);
			}
		}
		return out;
	}

	private static BufferedImage fit(BufferedImage image, int bw, int bh) {
		double f = Math.min((double) bw / image.getWidth(), (double) bh / image.getHeight());
		return scale(image, side(image.getWidth() * f), side(image.getHeight() * f));
	}

	private static BufferedImage scale(BufferedImage image, int w, int h) {
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(image, 0, 0, w, h, null);
		g.dispose();
		return out;
	}

	private static BufferedImage copy(BufferedImage image, int type, Color background) {
		BufferedImage out = new BufferedImage(image.getWidth(), image.getHeight(), type);
		Graphics2D g = out.createGraphics();
		if (background != null) {
			g.setColor(background);
			g.fillRect(0, 0, image.getWidth(), image.getHeight());
		}
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return out;
	}

	private static int side(double length) {
		return Math.max(1, (int) Math.round(length));
	}

	private static JsonElement opt(JsonObject o, String key) {
		JsonElement e = o == null ? null : o.get(key);
		return e == null || e.isJsonNull() ? null : e;
	}

	private static double num(JsonObject o, String key, double otherwise) {
		return opt(o, key) == null ? otherwise : o.get(key).getAsDouble();
	}
}
