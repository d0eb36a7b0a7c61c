/*
 * Holds one image's raw bytes together with a form field name, file name, extension, description
 * and a MIME type. The MIME type is worked out from the extension inside the two longer
 * constructors and is afterwards returned as stored by getContentType(). The shorter constructors
 * delegate down to the four-argument one, so every path except the no-argument one fills in the
 * content type.
 */
package cn.uc.imagework.client.dto;

public class ImageItem {
	private byte[] content;
	/**
	 * Defaults to "imgdata"; only the five-argument constructor and setName replace it.
	 */
	private String name = "imgdata";
	private String fileName;
	private String extName;
	private String contentType;
	private String picDesc;

	public ImageItem() {

	}

	public ImageItem(String name, String fileName, byte[] content,
			String extName, String picDesc) {
		this.name = name;
		this.fileName = fileName;
		this.content = content;
		this.extName = extName;
		this.picDesc = picDesc;
		this.contentType = getContentType(extName);
	}

	public ImageItem(String fileName, byte[] content, String extName,
			String picDesc) {
		this.fileName = fileName;
		this.content = content;
		this.extName = extName;
		this.picDesc = picDesc;
		this.contentType = getContentType(extName);
	}

	public ImageItem(byte[] content, String extName) {
		// Matches the (fileName, content, extName) overload, so "imgdata" becomes the file name
		// here while name keeps its default.
		this("imgdata", content, extName);
	}

	public ImageItem(String fileName, byte[] content, String extName) {
		this(fileName, content, extName, null);
	}

	public byte[] getContent() {
		return this.content;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	public String getContentType() {
		return contentType;
	}

	// Unknown or missing extensions fall back to PNG.
	public String getContentType(String _extName) {
		// Null or empty input skips straight to the PNG default at the end.
		if (_extName != null && !_extName.isEmpty()) {
			// Only a single leading dot is removed, so ".JPG" becomes "jpg" and maps to
			// "image/jpeg".
			if (_extName.startsWith(".")) {
				_extName = _extName.substring(1).toLowerCase();
			}
			_extName = _extName.toLowerCase();
			if (_extName.equals("png")) {
				return "image/png";
			} else if (_extName.equals("jpg")) {
				return "image/jpeg";
			} else if (_extName.equals("jpeg")) {
				return "image/jpeg";
			} else if (_extName.equals("bmp")) {
				// BMP is the one listed extension that maps to an application type instead of an
				// image type.
				return "application/x-bmp";
			} else if (_extName.equals("gif")) {
				return "image/gif";
			} else {
				return "image/png";
			}
		}
		return "image/png";
	}

	public String getExtName() {
		return extName;
	}

	public void setExtName(String extName) {
		this.extName = extName;
	}

	public String getPicDesc() {
		return picDesc;
	}

	public void setPicDesc(String picDesc) {
		this.picDesc = picDesc;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
}
