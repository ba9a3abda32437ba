/*
 * Common base for post data such as Image, Movie and Audio; adds no members.
 */
package com.quarovik.library.domain.post.data;

import com.quarovik.library.domain.DomainObject;

public abstract class Data extends DomainObject {
}
