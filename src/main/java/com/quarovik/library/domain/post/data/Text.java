/*
 * One text item of a post: the string plus its size, colors and HTML flag. Each field is exposed
 * to JSON, and Serialize writes the item as a single text element.
 */
package com.quarovik.library.domain.post.data;

import com.google.gson.annotations.Expose;

public class Text extends Data {

	@Expose
	String text;

	@Expose
	int size;

	@Expose
	String color;

	@Expose
	String backgroundColor;

	@Expose
	boolean isHtml;

	public Text() {
	}

	public Text(String text) {
		this.text = text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public void setBackgroundColor(String backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public void setHtml(boolean html) {
		isHtml = html;
	}

	/**
	 * Empty when text is null. A null color or backgroundColor is left out; the text goes in one
	 * CDATA section.
	 */
	@Override
	public String Serialize() {
		String serial = "";

		if(text!=null){
			// size is always written, and shows as 0 when it was never set.
			serial+= "<text size=\""+size+"\" ";

			if(color!=null)
				serial+= "color=\""+color+"\" ";
			if(backgroundColor!=null)
				serial+= "backgroundColor=\""+backgroundColor+"\" ";

			// isHtml is written as true or false, and the flag is always present, unlike the two
			// colors.
			serial+= "isHtml=\""+isHtml+"\" ><![CDATA["+text+"]]></text>\n";
		}

		return serial;
	}

}
