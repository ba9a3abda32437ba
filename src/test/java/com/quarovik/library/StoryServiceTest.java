/*
 * Checks the fixed sample data that StoryService hands out. It covers the category list in order
 * and the four sample stories with their ids and labels. It also checks the Lisbon story's chain
 * of posts, where each post leads to the next through a location transition.
 */
package com.quarovik.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quarovik.library.domain.Post;
import com.quarovik.library.domain.Story;
import com.quarovik.library.domain.post.data.Text;
import com.quarovik.library.domain.post.transition.LocationTransition;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class StoryServiceTest {

	@Test
	public void categoriesComeInOrder() {
		assertEquals(Arrays.asList("All", "Stories", "Games", "Category 1", "Category 2"),
				new StoryService().GetCategories());
	}

	@Test
	public void sampleStoriesChainLisbonPostsByLocation() {
		List<Story> stories = new StoryService().GetDummyHistories();

		assertEquals(4, stories.size());
		Story lisbon = stories.get(0);
		assertEquals("Love in Lisbon", lisbon.getTitle());
		assertEquals(Arrays.asList("Stories", "Games"), lisbon.getLabels());
		assertEquals(Arrays.asList("Category 1"), stories.get(3).getLabels());

		List<Post> posts = lisbon.getPosts();
		assertEquals(5, posts.size());
		for (int i = 0; i < posts.size(); i++) {
			Post post = posts.get(i);
			// Posts are expected to carry ids 2 to 6, with index i holding id i + 2. That range
			// sits between story id 1 and story id 7, which are checked further down.
			assertEquals(i + 2, post.getId());
			assertTrue(post.getData().get(0) instanceof Text);
			// Every post except the last must lead to the one after it through a location that is
			// set. The last post, at index 4, has no transitions.
			if (i < posts.size() - 1) {
				LocationTransition transition = (LocationTransition) post.getTransitions().get(0);
				assertEquals(posts.get(i + 1), transition.getTransitionPost());
				assertTrue(transition.getLocation() != null);
			} else {
				assertTrue(post.getTransitions().isEmpty());
			}
		}
		LocationTransition first = (LocationTransition) posts.get(0).getTransitions().get(0);
		// A delta of 0 demands this exact double, not an approximation.
		assertEquals(38.703618, first.getLocation().getLatitude(), 0);

		long[] storyIds = { stories.get(0).getId(), stories.get(1).getId(), stories.get(2).getId(), stories.get(3).getId() };
		assertArrayEquals(new long[] { 1, 7, 8, 9 }, storyIds);
	}
}
