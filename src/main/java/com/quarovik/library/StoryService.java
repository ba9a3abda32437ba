/*
 * Builds fixed, hard-coded sample content: a list of category labels and a list of four stories
 * whose labels are picked from that list by index. Only the first story holds posts, five of them
 * chained by location transitions. A single counter numbers stories and posts alike, so the
 * stories get ids 1, 7, 8 and 9 and the posts get 2 to 6.
 */
package com.quarovik.library;

import com.quarovik.library.domain.Location;
import com.quarovik.library.domain.Post;
import com.quarovik.library.domain.Story;
import com.quarovik.library.domain.post.data.Text;
import com.quarovik.library.domain.post.transition.LocationTransition;

import java.util.ArrayList;
import java.util.List;

public class StoryService {
	
	/**
	 * Returns a new list on each call. Positions matter because GetDummyHistories picks labels by
	 * index, so 1 is "Stories", 2 is "Games" and 3 is "Category 1".
	 */
	public List<String> GetCategories() {
		List<String> result = new ArrayList<String>();
		
		result.add("All");
		result.add("Stories");
		result.add("Games");
		result.add("Category 1");
		result.add("Category 2");
		
		return result;
	}
	
	public List<Story> GetDummyHistories() {
		
		List<Story> dummyHistories = new ArrayList<Story>();
		List<String> categories = GetCategories();
		
		Story story = null;
		Post post = null;
		// The transition is carried from one post block to the next: each block fills in the
		// transition created by the previous post, then creates an empty one for its own post.
		LocationTransition transition = null;
		Location location = null;
		
		int id = 0;
		
		story = new Story();
		story.setTitle("Love in Lisbon");
		story.setId(++id);
		story.setSummary("This is the first test story");
		story.AddLabels(categories.get(1));
		story.AddLabels(categories.get(2));
			
		post = new Post();
		post.setId(++id);
		post.setTitle("Mother house");
		post.addData(new Text("Mother house"));
		location = new Location();
		location.setLatitude(38.704786);
		location.setLongitude(-9.177597);
		// Only this first post gets a location of its own; later coordinates go on the transition
		// that leads to each post.
		post.setLocation(location);
		transition = new LocationTransition();
		post.addTransition(transition);
		story.addPost(post);
		
		post = new Post();
		post.setId(++id);
		post.setTitle("Pingo Doce");
		// Completes the transition added to "Mother house": its target is this post and its
		// location is the coordinates set just below.
		transition.setTransitionPost(post);
		post.addData(new Text("Pingo Doce"));
		location = new Location();
		location.setLatitude(38.703618);
		location.setLongitude(-9.174941);
		transition.setLocation(location);
		transition = new LocationTransition();
		post.addTransition(transition);
		story.addPost(post);
		
		post = new Post();
		post.setId(++id);
		post.setTitle("My house");
		post.addData(new Text("My house"));
		location = new Location();
		location.setLatitude(38.706973);
		location.setLongitude(-9.172396);
		
		
		transition.setTransitionPost(post);
		transition.setLocation(location);
		transition = new LocationTransition();
		post.addTransition(transition);
		story.addPost(post);		
		
		post = new Post();
		post.setId(++id);
		post.setTitle("Palacio Necessidades");
		post.addData(new Text("Palacio Necessidades"));
		location = new Location();
		location.setLatitude(38.706444);
		location.setLongitude(-9.171036);
		
		transition.setTransitionPost(post);
		transition.setLocation(location);
		transition = new LocationTransition();
		post.addTransition(transition);
		story.addPost(post);
		

		post = new Post();
		post.setId(++id);
		post.setTitle("Pingo Doce");
		post.addData(new Text("Pingo Doce"));
		location = new Location();
		location.setLatitude(38.705786);
		location.setLongitude(-9.168241);
		
		transition.setTransitionPost(post);
		transition.setLocation(location);
		// The last post adds no transition, so the chain ends here with four links between five
		// posts.
		story.addPost(post);
		dummyHistories.add(story);
		
	
				
		// The remaining three stories have labels and summaries but no posts.
		story = new Story();
		story.setTitle("Coffee Meditations");
		story.setId(++id);
		story.setSummary("This is the first test story");
		story.AddLabels(categories.get(1));
		story.AddLabels(categories.get(2));
		dummyHistories.add(story);

		story = new Story();
		story.setTitle("Lost in Fernando");
		story.setId(++id);
		story.setSummary("This is the first test story");
		story.AddLabels(categories.get(1));
		dummyHistories.add(story);

		story = new Story();
		story.setTitle("Story Test 1");
		story.setId(++id);
		story.setSummary("This is the first test story");
		story.AddLabels(categories.get(3));
		dummyHistories.add(story);
		
		return dummyHistories;
	}	
}
