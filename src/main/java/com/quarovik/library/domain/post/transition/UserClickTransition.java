/*
 * Transition driven by two externally set flags: EnableCondition reports the enabled flag and
 * ActiveCondition reports whether the user clicked.
 */
package com.quarovik.library.domain.post.transition;

/**
 * User triggered transitions
 */
public class UserClickTransition extends BaseTransition {
	private boolean enabled;
	private boolean userClicked;

	public boolean isUserClicked() {
		return userClicked;
	}

	public void setUserClicked(boolean userClicked) {
		this.userClicked = userClicked;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean EnableCondition() {
		return enabled;
	}

	public boolean ActiveCondition() {
		return userClicked;
	}

	@Override
	public String Serialize() {
		// Contributes no XML, unlike the location and time transitions, which emit their post
		// element.
		return "";
	}

}
