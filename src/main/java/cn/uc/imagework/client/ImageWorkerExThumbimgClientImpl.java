/*
 * Turns each image operation into a multipart POST sent to one of several image servers and reads
 * the JSON reply back into an ImageThumbingResult. Every public method packs its arguments into
 * one JSON string under the form field "inparam", picks a base URL through selectUrl, appends an
 * endpoint path, and hands the field plus the image bytes to multPartURL, which builds the parts
 * and calls httpRequest. Thumbnail and crop replies are mapped whole by Gson in
 * parseResultFromJson, while annotate and overlay replies go through parseResult, which builds a
 * one-image list by hand. Network, I/O and parse failures are printed and come back as null, not
 * as exceptions. urlArray is filled by initService, which the constructor calls, so requests can
 * only run after it has succeeded.
 */
package cn.uc.imagework.client;

import cn.uc.imagework.client.dto.ImageInfo;
import cn.uc.imagework.client.dto.ImageItem;
import cn.uc.imagework.client.dto.ImageThumbingResult;
import cn.uc.imagework.client.dto.SizesexParamInfo;
import cn.uc.imagework.client.dto.TextInfo;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.PartBase;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

public class ImageWorkerExThumbimgClientImpl implements IImageWorkerThumbimgClient {
	/**
	 * Base server URLs, each ending in "/" once initService has run; the whole array is replaced
	 * on every initService call.
	 */
	private String[] urlArray;
	Random rand = new Random();

	/**
	 * Picks a base URL at random on every request to spread calls over the servers; with three
	 * URLs each one has a one-in-three chance per call.
	 */
	private String selectUrl() {
		if (urlArray.length == 1) {
			return urlArray[0];
		} else {
			int index = rand.nextInt(urlArray.length);
			return urlArray[index];
		}
	}

	/**
	 * Delegates to initService, so a null or comma-only URL string makes construction throw.
	 */
	public ImageWorkerExThumbimgClientImpl(String urls) {
		initService(urls);

	}

	public void initService(String serverUrls) {
		if (serverUrls == null) {
			throw new NullPointerException("urls of ImageWorkerExClientImpl is null");
		}
		// String.split drops trailing empty strings, so "a,b" gives two entries, "," gives none
		// and is rejected below, while "" gives one empty entry and passes; spaces around commas
		// are kept.
		urlArray = serverUrls.split(",");
		if (urlArray.length < 1) {
			throw new NullPointerException("urls of ImageWorkerExClientImpl invalid");
		}
		for (int i = 0; i < urlArray.length; i++) {
			String url = urlArray[i];
			if (!url.endsWith("/")) {
				urlArray[i] = url + "/";
			}
		}
	}

	/**
	 * 生成某一边或者多边为固定边长的正方形缩略图
	 * 
	 * @param file
	 *            图像的文件流
	 * @param sizes
	 *            一组边长
	 * @param format
	 *            图片类型
	 * @param quality
	 *            生成的图片质量
	 * @return 标准处理结果
	 */
	public ImageThumbingResult quadrate(ImageItem file, List<Integer> sizes, String format, Integer quality) {
		// For sizes [100, 200], format "jpg" and quality 80 the field becomes
		// {"sizes":[{"size":100},{"size":200}],"format":"jpg","quality":80}; an empty list gives
		// an empty "sizes" array.
		Map<String, String> params = new HashMap<String, String>();
		JsonObject obj = new JsonObject();
		JsonArray sizesObj = new JsonArray();
		for (int i = 0; i < sizes.size(); i++) {
			JsonObject temp = new JsonObject();
			temp.addProperty("size", sizes.get(i));
			sizesObj.add(temp);
		}

		obj.add("sizes", sizesObj);
		obj.addProperty("format", format);
		obj.addProperty("quality", quality);
		params.put("inparam", obj.toString());
		String url = selectUrl() + "thumbimg/quadrate";
		String response = multPartURL(url, params, file);
		return parseResultFromJson(response);
	}

	/**
	 * Same JSON shape as quadrate, but each "size" is written as a JSON string because the list
	 * holds strings; only the endpoint differs.
	 */
	public ImageThumbingResult sizes(ImageItem file, List<String> sizes, String format, Integer quality) {
		Map<String, String> params = new HashMap<String, String>();
		JsonObject obj = new JsonObject();
		JsonArray sizesObj = new JsonArray();
		for (int i = 0; i < sizes.size(); i++) {
			JsonObject temp = new JsonObject();
			temp.addProperty("size", sizes.get(i));
			sizesObj.add(temp);
		}

		obj.add("sizes", sizesObj);
		obj.addProperty("format", format);
		obj.addProperty("quality", quality);
		params.put("inparam", obj.toString());
		String url = selectUrl() + "thumbimg/sizes";
		String response = multPartURL(url, params, file);
		return parseResultFromJson(response);
	}

	/**
	 * 等比缩放至指定宽度([[w,[rect_width,rect_height],keepratio]])(不定高度)
	 * 
	 * @param file
	 *            图像的文件流
	 * @param widths
	 *            一组边长
	 * @param format
	 *            图片类型
	 * @param quality
	 *            生成的图片质量
	 * @return 标准处理结果
	 */
	public ImageThumbingResult widths(ImageItem file, int height, List<Integer> widths, String format, Integer quality) {
		Map<String, String> params = new HashMap<String, String>();
		JsonObject obj = new JsonObject();
		JsonArray widthsObj = new JsonArray();
		for (int i = 0; i < widths.size(); i++) {
			JsonObject temp = new JsonObject();
			temp.addProperty("width", widths.get(i));
			widthsObj.add(temp);
		}

		obj.add("widths", widthsObj);
		// The single height sits at the top level next to the "widths" array, not inside each
		// entry.
		obj.addProperty("height", height);
		obj.addProperty("format", format);
		obj.addProperty("quality", quality);
		params.put("inparam", obj.toString());
		String url = selectUrl() + "thumbimg/widths";
		String response = multPartURL(url, params, file);
		return parseResultFromJson(response);
	}

	/**
	 * 等比缩放至指定高度([[h,[rect_width,rect_height],keepratio]])(不定宽度)
	 * 
	 * @param file
	 *            图像的文件流
	 * @param heights
	 *            一组边长
	 * @param format
	 *            图片类型
	 * @param quality
	 *            生成的图片质量
	 * @return 标准处理结果
	 */
	public ImageThumbingResult heights(ImageItem file, List<Integer> heights, int width, String format, Integer quality) {
		Map<String, String> params = new HashMap<String, String>();
		JsonObject obj = new JsonObject();
		JsonArray heightsObj = new JsonArray();
		for (int i = 0; i < heights.size(); i++) {
			JsonObject temp = new JsonObject();
			temp.addProperty("height", heights.get(i));
			heightsObj.add(temp);
		}

		obj.add("heights", heightsObj);
		// Mirrors widths: one top-level "width" beside an array of per-entry "height" objects.
		obj.addProperty("width", width);
		obj.addProperty("format", format);
		obj.addProperty("quality", quality);
		params.put("inparam", obj.toString());
		String url = selectUrl() + "thumbimg/heights";
		String response = multPartURL(url, params, file);
		return parseResultFromJson(response);
	}

	/**
	 * 根据传入的size和keepratio(0或者1)列表按后者标记等比或强行缩放
	 * 
	 * @param file
	 * @param sizes
	 * @param keepratio
	 *            是否保持图片原始宽高比
	 * @param format
	 * @param quality
	 * @return
	 */
	public ImageThumbingResult sizesex(ImageItem file, List<String> sizes, int keepratio, String format, Integer quality) {
		Map<String, String> params = new HashMap<String, String>();
		JsonObject obj = new JsonObject();
		JsonArray sizesObj = new JsonArray();
		for (int i = 0; i < sizes.size(); i++) {
			JsonObject temp = new JsonObject();
			temp.addProperty("size", sizes.get(i));
			// The single keepratio argument is copied into every entry, so all sizes share it; the
			// overload below sets it per entry.
			temp.addProperty("keepratio", keepratio);
			sizesObj.add(temp);
		}

		obj.add("sizes", sizesObj);
		obj.addProperty("format", format);
		obj.addProperty("quality", quality);
		params.put("inparam", obj.toString());
		String url = selectUrl() + "thumbimg/sizesex";
		String response = multPartURL(url, params, file);
		return parseResultFromJson(response);
	}

	public ImageThumbingResult sizesex(ImageItem file, List<SizesexParamInfo> sizesexParamList, String format, Integer quality) {
		Map<String, String> params = new HashMap<String, String>();
		JsonObject obj = new JsonObject();
		JsonArray sizesObj = new JsonArray();

		for (SizesexParamInfo sizesex : sizesexParamList) {
			JsonObject temp = new JsonObject();
			temp.addProperty("size", sizesex.getSize());
			temp.addProperty("keepratio", sizesex.getKeepratio());
			// The nested "sharpen" object with radius and sigma is written only for entries that
			// carry one; other entries hold just size and keepratio.
			if (sizesex.getSharpen() != null) {
				JsonObject sharpenInfo = new JsonObject();
				sharpenInfo.addProperty("radius", sizesex.getSharpen().getRadius());
				sharpenInfo.addProperty("sigma", sizesex.getSharpen().getSigma());
				temp.add("sharpen", sharpenInfo);
			}
			sizesObj.add(temp);
		}
		obj.add("sizes", sizesObj);
		obj.addProperty("format", format);
		obj.addProperty("quality", quality);
		params.put("inparam", obj.toString());
		String url = selectUrl() + "thumbimg/sizesex";
		String response = multPartURL(url, params, file);
		return parseResultFromJson(response);
	}

	/**
	 * 固定边长的方形背景图
	 * 
	 * @param file
	 * @param sizes
	 * @param format
	 * @param quality
	 * @return
	 */
	public ImageThumbingResult square(ImageItem file, List<Integer> sizes, String format, Integer quality) {
		// Builds the same JSON as quadrate and differs only in the endpoint it posts to.
		Map<String, String> params = new HashMap<String, String>();
		JsonObject obj = new JsonObject();
		JsonArray sizesObj = new JsonArray();
		for (int i = 0; i < sizes.size(); i++) {
			JsonObject temp = new JsonObject();
			temp.addProperty("size", sizes.get(i));
			sizesObj.add(temp);
		}

		obj.add("sizes", sizesObj);
		obj.addProperty("format", format);
		obj.addProperty("quality", quality);
		params.put("inparam", obj.toString());
		String url = selectUrl() + "thumbimg/square";
		String response = multPartURL(url, params, file);
		return parseResultFromJson(response);
	}

	public ImageThumbingResult withstream(ImageItem file, List<TextInfo> textinfoList, String format, Integer quality) {
		Map<String, String> params = new HashMap<String, String>();
		JsonObject obj = new JsonObject();

		obj.addProperty("format", format);
		obj.addProperty("quality", quality);
		JsonArray textinfoObj = new JsonArray();
		for (int i = 0; i < textinfoList.size(); i++) {
			JsonObject temp = new JsonObject();
			TextInfo textinfo = textinfoList.get(i);
			JsonObject fontinfo = new JsonObject();
			// These calls sit outside any try block, so an entry with no font info throws straight
			// to the caller before any request is sent.
			fontinfo.addProperty("fontsize", textinfo.getFontinfo().getFontsize());
			fontinfo.addProperty("fontname", textinfo.getFontinfo().getFontname());
			temp.add("fontinfo", fontinfo);
			temp.addProperty("text", textinfo.getText());
			temp.addProperty("color", textinfo.getColor());
			temp.addProperty("rectangle", textinfo.getRectangle());
			// Encoding is left out of the entry when null; watermark writes it for every entry.
			if (textinfo.getEncoding() != null) {
				temp.addProperty("encoding", textinfo.getEncoding());
			}
			textinfoObj.add(temp);
		}

		obj.add("textinfo", textinfoObj);
		params.put("inparam", obj.toString());
		String url = selectUrl() + "annotateimg/withstream";
		String response = multPartURL(url, params, file);
		// Annotate replies carry a single image at the top level, so the hand-written parser is
		// used instead of Gson mapping.
		return parseResult(response);
	}

	public ImageThumbingResult watermark(ImageItem file, List<TextInfo> textinfoList, String format, Integer quality) {
		Map<String, String> params = new HashMap<String, String>();
		JsonObject obj = new JsonObject();

		obj.addProperty("format", format);
		obj.addProperty("quality", quality);
		JsonArray textinfoObj = new JsonArray();
		for (int i = 0; i < textinfoList.size(); i++) {
			JsonObject temp = new JsonObject();
			TextInfo textinfo = textinfoList.get(i);
			JsonObject fontinfo = new JsonObject();
			fontinfo.addProperty("fontsize", textinfo.getFontinfo().getFontsize());
			fontinfo.addProperty("fontname", textinfo.getFontinfo().getFontname());
			temp.add("fontinfo", fontinfo);
			temp.addProperty("text", textinfo.getText());
			temp.addProperty("color", textinfo.getColor());
			temp.addProperty("bgcolor", textinfo.getBgcolor());
			temp.addProperty("position", textinfo.getPosition());
			// Written for each entry whether or not it is null, unlike withstream.
			temp.addProperty("encoding", textinfo.getEncoding());
			textinfoObj.add(temp);
		}

		obj.add("textinfo", textinfoObj);
		params.put("inparam", obj.toString());
		String url = selectUrl() + "annotateimg/watermark";
		String response = multPartURL(url, params, file);
		return parseResult(response);
	}

	public ImageThumbingResult overlay(ImageItem file, ImageItem overlayfile, String format, Integer quality, Integer rmargin,
			Integer bmargin) {
		Map<String, String> params = new HashMap<String, String>();
		JsonObject obj = new JsonObject();
		obj.addProperty("format", format);
		obj.addProperty("rmargin", rmargin);
		obj.addProperty("bmargin", bmargin);
		obj.addProperty("quality", quality);
		params.put("inparam", obj.toString());
		String url = selectUrl() + "operateimg/overlay";
		// Renames the caller's overlay item so its part and filename become "overlaydata", which
		// lets the server tell it apart from the main image; the change persists on the passed
		// object.
		overlayfile.setName("overlaydata");
		List<ImageItem> itemList = new ArrayList<ImageItem>();
		itemList.add(file);
		itemList.add(overlayfile);
		// Parts go out as the "inparam" field, then the main image, then the overlay image.
		String response = multPartURL(url, params, itemList);
		return parseResult(response);
	}

	public ImageThumbingResult margins(ImageItem file, String format, Integer quality, Integer lmargin, Integer rmargin,
			Integer tmargin, Integer bmargin) {
		Map<String, String> params = new HashMap<String, String>();
		JsonObject obj = new JsonObject();
		obj.addProperty("format", format);
		obj.addProperty("lmargin", lmargin);
		obj.addProperty("rmargin", rmargin);
		obj.addProperty("tmargin", tmargin);
		obj.addProperty("bmargin", bmargin);
		obj.addProperty("quality", quality);
		params.put("inparam", obj.toString());
		// Crop replies are mapped by Gson like the thumbnail endpoints; the four margins sit at
		// the top level of the JSON.
		String url = selectUrl() + "crop/margins";
		String response = multPartURL(url, params, file);
		return parseResultFromJson(response);

	}

	/**
	 * Reads a reply of the form result/format/imgdata/imgsize or result/fault. A null or empty
	 * body, a missing field, or a non-text "result" makes a call throw on null; the catch turns
	 * that into a null return.
	 */
	private ImageThumbingResult parseResult(String response) {
		if (response == null || response.isEmpty()) {
			return null;
		}

		ObjectMapper mapper = null;
		try {
			mapper = new ObjectMapper();
			JsonNode jsonNode = mapper.readValue(response, JsonNode.class);
			if (jsonNode == null) {
				return null;
			}
			// Success is recognised only when "result" is the string "true"; any other string
			// takes the fault branch.
			if (jsonNode.get("result").getTextValue().equals("true")) {
				ImageThumbingResult result = new ImageThumbingResult();
				result.setResult(jsonNode.get("result").getTextValue());
				result.setFormat(jsonNode.get("format").getTextValue());
				List<ImageInfo> imglist = new ArrayList<ImageInfo>();
				// The reply holds one image, so the list always has exactly one entry on success.
				ImageInfo imageInfo = new ImageInfo();
				imageInfo.setImgdata(jsonNode.get("imgdata").getTextValue());
				imageInfo.setImgsize(jsonNode.get("imgsize").getIntValue());
				imglist.add(imageInfo);
				result.setImglist(imglist);
				return result;

			} else {
				ImageThumbingResult result = new ImageThumbingResult();
				result.setResult(jsonNode.get("result").getTextValue());
				result.setFault(jsonNode.get("fault").getTextValue());
				return result;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}

	}

	/**
	 * Maps the reply onto ImageThumbingResult by matching field names; fields the class lacks are
	 * ignored, and malformed JSON throws inside the try and yields null.
	 */
	private ImageThumbingResult parseResultFromJson(String response) {
		if (response == null || response.isEmpty()) {
			return null;
		}
		try {
			Gson gson = new Gson();
			return gson.fromJson(response, ImageThumbingResult.class);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Multipart part that sends an in-memory byte array as a file upload, which the library's
	 * stock file part would need a file or stream for.
	 */
	private static class ByteArrayPart extends PartBase {
		private byte[] mData;
		private String mName;

		public ByteArrayPart(byte[] data, String name, String type) throws IOException {
			// Declares a binary transfer encoding with a UTF-8 charset; the name is kept to be
			// repeated as the filename.
			super(name, type, "UTF-8", "binary");
			mName = name;
			mData = data;
		}

		protected void sendData(OutputStream out) throws IOException {
			out.write(mData);
		}

		/**
		 * The multipart entity sums these lengths to set Content-Length, so this must match
		 * exactly what sendData writes.
		 */
		protected long lengthOfData() throws IOException {
			return mData.length;
		}

		/**
		 * Appends a filename to the standard Content-Disposition line so the server treats the
		 * part as an uploaded file; the part name doubles as the filename, and the bytes use the
		 * platform default charset.
		 */
		protected void sendDispositionHeader(OutputStream out) throws IOException {
			super.sendDispositionHeader(out);
			StringBuilder buf = new StringBuilder();
			buf.append("; filename=\"").append(mName).append("\"");
			out.write(buf.toString().getBytes());
		}
	}

	/**
	 * Lays out text parts first, then one binary part per image, in list order, and returns the
	 * raw response body or null on any failure.
	 */
	private String multPartURL(String url, Map<String, String> params, List<ImageItem> itemList) {
		PostMethod postMethod = new PostMethod(url);
		// 设置请求内容字符集
		postMethod.getParams().setParameter(HttpMethodParams.HTTP_CONTENT_CHARSET, "UTF-8");
		try {
			Part[] parts = null;
			if (params == null) {
				parts = new Part[itemList.size()];
			} else {
				parts = new Part[params.size() + itemList.size()];
			}
			if (params != null) {
				int i = 0;
				// Parameters are written in HashMap iteration order; every caller here passes only
				// "inparam", so the order is fixed in practice.
				for (String key : params.keySet()) {
					parts[i++] = new StringPart(key, params.get(key), "utf-8");
				}
				// ImageItem 设置
				for (ImageItem item : itemList) {
					// Each image becomes a ByteArrayPart named after the item, so the item's name
					// is both the form field and the filename the server sees.
					parts[i++] = new ByteArrayPart(item.getContent(), item.getName(), item.getContentType());
				}
			}

			// MultipartRequestEntity picks the boundary and reads the UTF-8 content charset set
			// above from the method's params.
			postMethod.setRequestEntity(new MultipartRequestEntity(parts, postMethod.getParams()));
			return httpRequest(postMethod);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}

	}

	/**
	 * Wraps a single image in a one-element list so the one-image and two-image requests share the
	 * same code.
	 */
	private String multPartURL(String url, Map<String, String> params, ImageItem item) {
		// 设置ImageItem
		List<ImageItem> itemList = new ArrayList<ImageItem>();
		itemList.add(item);
		return multPartURL(url, params, itemList);
	}

	/**
	 * Retries up to 3 times on I/O failure but never resends a request that was fully sent (second
	 * argument false). A new connection manager and client are built on every call, and the manager
	 * is shut down afterwards so that its connections are closed. The body is returned whatever the
	 * status code, so error replies reach the parsers too.
	 */
	private String httpRequest(HttpMethod method) {
		MultiThreadedHttpConnectionManager connectionManager = null;
		try {
			// 设置Http Response处理的方法 默认尝试3次
			method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(3, false));

			// 获得client 客户端
			connectionManager = new MultiThreadedHttpConnectionManager();

			// Default client parameters; the retry policy set above is per method, not per client.
			HttpClientParams clientParams = new HttpClientParams();
			HttpClient client = new HttpClient(clientParams, connectionManager);
			// 执行请求
			client.executeMethod(method);
			// Reads the whole body into memory before the finally block releases the connection,
			// since the body cannot be read after that.
			return method.getResponseBodyAsString();

		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		} finally {
			// 释放连接
			method.releaseConnection();
			// Null only when an exception hit before the manager was created; shutting it down
			// closes the pooled connection this one-off manager opened.
			if (connectionManager != null) {
				connectionManager.shutdown();
			}
		}
	}

}
