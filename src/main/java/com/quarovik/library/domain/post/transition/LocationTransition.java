/*
 * Transition carrying a location and an enable flag; only the location and the inherited post id
 * are exposed to Gson, and Serialize wraps the post element in a locationtransition element.
 */
package com.quarovik.library.domain.post.transition;

import com.google.gson.annotations.Expose;
import com.quarovik.library.domain.Location;

/**
 * Location triggered transitions
 */
public class LocationTransition extends BaseTransition {
	protected boolean enable;

	@Expose
	protected Location location;

	public LocationTransition() {
		super();
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public boolean EnableCondition() {
		return enable;
	}

	@Override
	public String Serialize() {
		String serial = "";
		// Needs a non-null location; for id 7 this writes <locationtransition id="7" lat=".."
		// long=".." radius=".." > then the post line and the closing tag.
		serial += "<locationtransition " + "id=\"" + getId() + "\" "
				+ "lat=\"" + getLocation().getLatitude() + "\" "
				+ "long=\"" + getLocation().getLongitude() + "\" "
				+ "radius=\"" + getLocation().getRadius() + "\" >\n";
		serial += super.SerializeTransitionPosts();
		serial += "</locationtransition>\n";
		return serial;
	}

}
