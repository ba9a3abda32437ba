/*
 * Lists five transition states: disabled, option, inactive, active and closed.
 */
package com.quarovik.library.domain.post.transition;

public enum TransitionState {
	disabled, option, inactive, active, closed
}
