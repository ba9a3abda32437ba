package com.quarovik.library.domain;

/**
 * Base of Story, Post, Data and transitions: an id and the XML they write. Equality stays
 * Object's, since each post numbers its data and transitions from 0.
 */
public abstract class DomainObject {

	private long id;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public abstract String Serialize();
}
