/*
 * Holds a movie source and locality flag exposed to Gson; Serialize writes one self-closing mov
 * element with id and src, or an empty string without src.
 */
package com.quarovik.library.domain.post.data;

import com.google.gson.annotations.Expose;

public class Movie extends Data {

	@Expose
	String src;

	@Expose
	boolean isLocal;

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

	@Override
	public String Serialize() {
		String serial = "";

		if(getSrc()!=null)
			serial+= "<mov id=\""+getId()+"\" "+"src=\""+getSrc()+"\" />\n";

		return serial;
	}

}
