package cn.uc.imagework.client.dto;

/**
 * Font of a text overlay; both values are nullable, so the service picks its defaults.
 */
public class FontInfo {
	private Integer fontsize;
	private String fontname;

	public FontInfo() {
	}

	/**
	 * Sets only the size; fontname stays null.
	 */
	public FontInfo(Integer fontsize) {
		setFontsize(fontsize);
	}

	public Integer getFontsize() {
		return fontsize;
	}

	public void setFontsize(Integer fontsize) {
		this.fontsize = fontsize;
	}

	public String getFontname() {
		return fontname;
	}

	public void setFontname(String fontname) {
		this.fontname = fontname;
	}

}
