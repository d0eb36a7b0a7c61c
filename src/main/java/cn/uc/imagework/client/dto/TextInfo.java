/*
 * Describes a piece of text to draw: the string, colours, position, target rectangle, character
 * encoding and font settings. The two argument constructors both end in the seven-argument one,
 * which always builds a fresh FontInfo from the given font size. The font size has no field or
 * accessor of its own here and is only reachable through fontinfo.
 */
package cn.uc.imagework.client.dto;

public class TextInfo {
	private FontInfo fontinfo;
	private String text;
	private String color;
	private String bgcolor;
	private Integer position;
	private String rectangle;
	private String encoding;

	public TextInfo() {
	}

	public TextInfo(String text, String color, String rectangle,
			String encoding, Integer fontsize) {
		// Delegates with bgcolor and position set to null, so text made this way has neither a
		// background colour nor a position.
		this(text, color, null, null, rectangle, encoding, fontsize);
	}

	public TextInfo(String text, String color, String bgcolor,
			Integer position, String rectangle, String encoding, Integer fontsize) {
		// The fontsize value is passed on unchanged even when it is null, replacing any font
		// settings.
		this.fontinfo = new FontInfo(fontsize);
		this.text = text;
		this.color = color;
		this.bgcolor = bgcolor;
		this.position = position;
		this.rectangle = rectangle;
		this.encoding = encoding;
	}

	public FontInfo getFontinfo() {
		return fontinfo;
	}

	public void setFontinfo(FontInfo fontinfo) {
		this.fontinfo = fontinfo;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getRectangle() {
		return rectangle;
	}

	public void setRectangle(String rectangle) {
		this.rectangle = rectangle;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String getBgcolor() {
		return bgcolor;
	}

	public void setBgcolor(String bgcolor) {
		this.bgcolor = bgcolor;
	}

	public Integer getPosition() {
		return position;
	}

	public void setPosition(Integer position) {
		this.position = position;
	}

}
