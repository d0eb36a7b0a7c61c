package cn.uc.imagework.client.dto;

/**
 * One returned image: its bytes as base64 and their count.
 */
public class ImageInfo {
	private String imgdata;
	/**
	 * Counts the decoded bytes, not the characters of the base64 text.
	 */
	private int imgsize;

	public ImageInfo() {
	}

	public String getImgdata() {
		return imgdata;
	}

	public void setImgdata(String imgdata) {
		this.imgdata = imgdata;
	}

	public int getImgsize() {
		return imgsize;
	}

	public void setImgsize(int imgsize) {
		this.imgsize = imgsize;
	}

}
