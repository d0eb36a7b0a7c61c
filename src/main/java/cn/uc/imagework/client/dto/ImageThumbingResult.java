package cn.uc.imagework.client.dto;

import java.util.List;

/**
 * Parsed reply of the image service; the field names match the reply's JSON keys. result is the
 * string "true" on success, otherwise fault says why.
 */
public class ImageThumbingResult {
	/**
	 * This is a string, not a boolean; callers compare it with "true".
	 */
	private String result;
	private String format;
	private String fault;
	/**
	 * Callers pair entry i with the i-th size they asked for.
	 */
	private List<ImageInfo> imglist;

	public ImageThumbingResult() {
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getFault() {
		return fault;
	}

	public void setFault(String fault) {
		this.fault = fault;
	}

	public List<ImageInfo> getImglist() {
		return imglist;
	}

	public void setImglist(List<ImageInfo> imglist) {
		this.imglist = imglist;
	}

}
