/*
 * Runs each client operation against ImageServiceStub, started once on a free loopback port, using
 * solid-colour PNGs drawn here. Size tests compare each returned image's width and height. Text
 * and overlay tests count pixels that are no longer white, inside and outside the area where
 * drawing is expected.
 */
package cn.uc.imagework.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.uc.imagework.client.dto.ImageInfo;
import cn.uc.imagework.client.dto.ImageItem;
import cn.uc.imagework.client.dto.ImageThumbingResult;
import cn.uc.imagework.client.dto.SharpenInfo;
import cn.uc.imagework.client.dto.SizesexParamInfo;
import cn.uc.imagework.client.dto.TextInfo;

import com.sun.net.httpserver.HttpServer;

import imageservice.ImageServiceStub;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Every operation through the client against the stand-in service, with images drawn here.
 */
public class ImageWorkerExThumbimgClientImplTest {
	private static HttpServer server;
	private static String baseUrl;
	private static IImageWorkerThumbimgClient client;

	@BeforeClass
	public static void startService() throws IOException {
		// Port 0 lets the server take any free port, and the base URL is built from the port it
		// got.
		server = ImageServiceStub.start(0);
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
		client = new ImageWorkerExThumbimgClientImpl(baseUrl);
	}

	@AfterClass
	public static void stopService() {
		server.stop(0);
	}

	@Test
	public void quadrate() throws IOException {
		// The 40x20 source is cropped to its central 20x20 square before scaling, so both
		// thumbnails stay square.
		assertSizes(client.quadrate(image(40, 20, Color.RED), Arrays.asList(10, 16), null, 80), 10, 10, 16, 16);
	}

	@Test
	public void square() throws IOException {
		// The 40x20 image fits the 20x20 box as 20x10 and is centred on a white square of the full
		// size.
		assertSizes(client.square(image(40, 20, Color.RED), Arrays.asList(20), "png", null), 20, 20);
	}

	@Test
	public void sizes() throws IOException {
		// Each box keeps the 2:1 ratio: 20x20 scales by min(0.5, 1) to 20x10, and 10x30 scales by
		// min(0.25, 1.5) to 10x5.
		assertSizes(client.sizes(image(40, 20, Color.RED), Arrays.asList("20x20", "10x30"), "png", null), 20, 10, 10, 5);
	}

	@Test
	public void sizesexWithOneKeepratio() throws IOException {
		assertSizes(client.sizesex(image(40, 20, Color.RED), Arrays.asList("20x20", "10x30"), 1, "png", null), 20, 10, 10, 5);
	}

	@Test
	public void sizesexPerEntry() throws IOException {
		List<SizesexParamInfo> sizes = Arrays.asList(new SizesexParamInfo("20x20", new SharpenInfo(1.0, 0.5), 0),
				new SizesexParamInfo("20x20", null, 1));
		// The first entry is stretched to the full 20x20 box. The second keeps the ratio and gives
		// 20x10.
		assertSizes(client.sizesex(image(40, 20, Color.RED), sizes, "png", null), 20, 20, 20, 10);
	}

	@Test
	public void widths() throws IOException {
		// Width 20 gives height 10, which is over the limit of 8, so that image is cut to 20x8.
		// Width 10 gives height 5 and is kept as is.
		assertSizes(client.widths(image(40, 20, Color.RED), 8, Arrays.asList(20, 10), "png", null), 20, 8, 10, 5);
	}

	@Test
	public void heights() throws IOException {
		// Height 10 gives width 20, within the limit of 50. Height 40 gives width 80, which is cut
		// to 50x40.
		assertSizes(client.heights(image(40, 20, Color.RED), Arrays.asList(10, 40), 50, "png", null), 20, 10, 50, 40);
	}

	@Test
	public void margins() throws IOException {
		// The expected 37x13 takes the first two margins, 1 and 2, off the 40-pixel width and the
		// last two, 3 and 4, off the 20-pixel height.
		assertSizes(client.margins(image(40, 20, Color.RED), "png", null, 1, 2, 3, 4), 37, 13);
	}

	@Test
	public void withstream() throws IOException {
		TextInfo text = new TextInfo("Hi", "#000000", "10,10,50,20", null, 16);
		BufferedImage out = images(client.withstream(image(100, 40, Color.WHITE), Arrays.asList(text), "png", null)).get(0);
		Rectangle rectangle = new Rectangle(10, 10, 50, 20);
		// The text must land inside the 10,10,50,20 rectangle and nowhere outside it.
		assertTrue(changed(out, rectangle, true) > 0);
		assertEquals(0, changed(out, rectangle, false));
	}

	@Test
	public void watermark() throws IOException {
		TextInfo text = new TextInfo("WM", "#000000", "#FF0000", 3, null, null, 12);
		BufferedImage out = images(client.watermark(image(120, 120, Color.WHITE), Arrays.asList(text), "png", null)).get(0);
		// Expects the text box in the top-right corner: its red background covers the corner
		// pixel, and nothing changes outside the top-right quarter.
		assertEquals(Color.RED.getRGB(), out.getRGB(119, 0));
		assertEquals(0, changed(out, new Rectangle(60, 0, 60, 60), false));
	}

	@Test
	public void overlay() throws IOException {
		ImageThumbingResult result = client.overlay(image(40, 40, Color.WHITE), image(10, 10, Color.BLUE), "png", null, 5, 5);
		BufferedImage out = images(result).get(0);
		assertEquals(40, out.getWidth());
		Rectangle overlay = new Rectangle(25, 25, 10, 10);
		// The 10x10 overlay with margins of 5 lands at 40-10-5 = 25 on both axes, so exactly its
		// 100 pixels change.
		assertEquals(100, changed(out, overlay, true));
		assertEquals(0, changed(out, overlay, false));
	}

	@Test
	public void notAnImageIsAFaultOnBothReplyPaths() {
		ImageItem bytes = new ImageItem("not an image".getBytes(), "png");
		// quadrate replies with an image list and watermark with one flat image. A fault must show
		// as result "false" on both.
		ImageThumbingResult result = client.quadrate(bytes, Arrays.asList(10), null, null);
		assertEquals("false", result.getResult());
		assertNotNull(result.getFault());
		result = client.watermark(bytes, Arrays.asList(new TextInfo("WM", "#000000", null, 1, null, null, 12)), null, null);
		assertEquals("false", result.getResult());
		assertNotNull(result.getFault());
	}

	@Test
	public void reachesServiceThroughEachBaseUrl() throws IOException {
		IImageWorkerThumbimgClient twoUrls = new ImageWorkerExThumbimgClientImpl(baseUrl + "," + baseUrl + "/");
		// Both URLs name the same server, the second with a trailing slash. All 20 calls must
		// succeed, whichever URL serves each one.
		for (int i = 0; i < 20; i++) {
			assertSizes(twoUrls.quadrate(image(4, 4, Color.RED), Arrays.asList(2), null, null), 2, 2);
		}
	}

	private static ImageItem image(int width, int height, Color color) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, width, height);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return new ImageItem(out.toByteArray(), "png");
	}

	private static List<BufferedImage> images(ImageThumbingResult result) throws IOException {
		// The fault text is the assertion message, so a service error shows why it failed.
		assertEquals(result.getFault(), "true", result.getResult());
		List<BufferedImage> images = new ArrayList<BufferedImage>();
		for (ImageInfo info : result.getImglist()) {
			byte[] bytes = Base64.getDecoder().decode(info.getImgdata());
			assertEquals(info.getImgsize(), bytes.length);
			images.add(ImageIO.read(new ByteArrayInputStream(bytes)));
		}
		return images;
	}

	/**
	 * sides holds width and height of each expected image in turn.
	 */
	private static void assertSizes(ImageThumbingResult result, int... sides) throws IOException {
		List<BufferedImage> images = images(result);
		assertEquals(sides.length / 2, images.size());
		for (int i = 0; i < images.size(); i++) {
			// Comparing "WxH" strings makes a failure show both sides at once.
			assertEquals(sides[2 * i] + "x" + sides[2 * i + 1], images.get(i).getWidth() + "x" + images.get(i).getHeight());
		}
	}

	/**
	 * Counts the pixels that are no longer white, inside or outside the area.
	 */
	private static int changed(BufferedImage image, Rectangle area, boolean inside) {
		int count = 0;
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				// Rectangle.contains excludes the right and bottom edges, so Rectangle(25, 25, 10,
				// 10) covers exactly 100 pixels.
				if (area.contains(x, y) == inside && image.getRGB(x, y) != Color.WHITE.getRGB()) {
					count++;
				}
			}
		}
		return count;
	}
}
