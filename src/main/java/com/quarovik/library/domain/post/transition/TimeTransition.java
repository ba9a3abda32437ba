/*
 * Transition holding a delay and an enabled flag; only the delay and post id are exposed to Gson,
 * and Serialize emits a timetransition element around the post element.
 */
package com.quarovik.library.domain.post.transition;

import com.google.gson.annotations.Expose;

/**
 * Time triggered transitions
 */
public class TimeTransition extends BaseTransition {

	private boolean enabled;
	@Expose
	private long delay;

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public long getDelay() {
		return delay;
	}

	public void setDelay(long delay) {
		this.delay = delay;
	}

	public TimeTransition() {
		super();
	}

	public TimeTransition(boolean enabled, long delay) {

		this.enabled = enabled;
		this.delay = delay;
	}

	@Override
	public String Serialize() {
		String serial = "";
		// For id 3 and delay 500 this writes <timetransition id="3" delay="500" > before the post
		// line and closing tag.
		serial += "<timetransition id=\"" + getId() + "\" " + "delay=\""
				+ getDelay() + "\" >\n";
		serial += super.SerializeTransitionPosts();
		serial += "</timetransition>\n";
		return serial;
	}

}
