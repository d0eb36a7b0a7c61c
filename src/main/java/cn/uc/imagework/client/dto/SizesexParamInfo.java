/*
 * Bundles a size string, an optional SharpenInfo and an Integer keepratio into one parameter
 * object. The full constructor routes each value through its setter, and the no-argument
 * constructor leaves all three fields null.
 */
package cn.uc.imagework.client.dto;

public class SizesexParamInfo {
	private String size;
	private SharpenInfo sharpen;
	private Integer keepratio;

	public SizesexParamInfo() {
	}

	public SizesexParamInfo(String size, SharpenInfo sharpen, Integer keepratio) {
		setSize(size);
		setSharpen(sharpen);
		setKeepratio(keepratio);
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public SharpenInfo getSharpen() {
		return sharpen;
	}

	public void setSharpen(SharpenInfo sharpen) {
		this.sharpen = sharpen;
	}

	public Integer getKeepratio() {
		return keepratio;
	}

	public void setKeepratio(Integer keepratio) {
		this.keepratio = keepratio;
	}

}
