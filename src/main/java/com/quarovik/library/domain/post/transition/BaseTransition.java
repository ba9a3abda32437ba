/*
 * Base for transitions attached to a post: it holds the target post in memory and mirrors its id
 * into postId, the only field here exposed to Gson.
 */
package com.quarovik.library.domain.post.transition;

import com.google.gson.annotations.Expose;
import com.quarovik.library.domain.DomainObject;
import com.quarovik.library.domain.Post;

public abstract class BaseTransition extends DomainObject {
	protected Post transitionPost;
	@Expose
	protected long postId;

	public BaseTransition() {
		super();
	}

	public Post getTransitionPost() {
		return transitionPost;
	}

	public void setTransitionPost(Post post) {
		this.transitionPost = post;
		// A null post throws here, before postId is touched.
		this.postId = transitionPost.getId();
	}

	public String SerializeTransitionPosts() {
		String serial = "";
		// For post id 42 this yields <post id="42" /> and a newline.
		serial += "<post id=\"" + transitionPost.getId() + "\" />\n";
		return serial;
	}

}
