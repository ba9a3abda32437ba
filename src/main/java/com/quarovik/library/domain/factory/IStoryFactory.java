/*
 * Loads all stories or one by numeric id, and saves a story returning a string;
 * InternalStorageStoryFactory implements it.
 */
package com.quarovik.library.domain.factory;

import com.quarovik.library.domain.Story;

import java.util.List;

public interface IStoryFactory {

	public List<Story> loadStories(boolean keepFiles);

	public Story loadStory(long storyId, boolean keepFiles);

	public String saveStory(Story story);

}
