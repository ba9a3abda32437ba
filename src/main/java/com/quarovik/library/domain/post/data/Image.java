/*
 * Holds an image reference with its source, a locality flag and an optional placement, all exposed
 * to Gson. Serialize emits one self-closing img element with id and src, or an empty string when
 * src is null.
 */
package com.quarovik.library.domain.post.data;

import com.google.gson.annotations.Expose;

public class Image extends Data {

	@Expose
	String src;

	@Expose
	boolean isLocal;

	@Expose
	boolean adjust;

	@Expose
	long x;
	@Expose
	long y;
	@Expose
	long width;
	@Expose
	long height;

	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
	}

	public boolean isLocal() {
		return isLocal;
	}

	public void setLocal(boolean local) {
		isLocal = local;
	}

	public long getX() {
		return x;
	}

	public void setX(long x) {
		this.x = x;
	}

	public long getY() {
		return y;
	}

	public void setY(long y) {
		this.y = y;
	}

	public long getWidth() {
		return width;
	}

	public void setWidth(long width) {
		this.width = width;
	}

	public long getHeight() {
		return height;
	}

	public void setHeight(long height) {
		this.height = height;
	}

	public boolean isAdjust() {
		return adjust;
	}

	public void setAdjust(boolean adjust) {
		this.adjust = adjust;
	}

	@Override
	public String Serialize() {
		String serial = "";

		if(getSrc()!=null){
			serial+= "<img id=\""+getId()+"\" "+" src=\""+getSrc()+"\" ";

			// Position and size are written only when adjust is set. For example, adjust with
			// x=10, y=5, height=80 and width=60 adds those four attributes in that order;
			// otherwise the element carries just id and src.
			if(adjust){
				serial+= " x=\""+x+"\" ";
				serial+= " y=\""+y+"\" ";
				serial+= " height=\""+height+"\" ";
				serial+= " width=\""+width+"\" ";
			}

			serial+=  "/>\n";
		}

		return serial;
	}

}
