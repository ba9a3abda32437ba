/*
 * Exercises Story and Post from end to end: building a sample story, writing it as XML and JSON,
 * reading the XML back, and editing posts, data and transitions. Most tests share the story built
 * by sample(), so changing it shifts the expected XML strings. The assertions pin exact attribute
 * order and spacing. They also rely on each post numbering its data and its transitions from 0, in
 * the order they were added.
 */
package com.quarovik.library.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quarovik.library.domain.post.data.Audio;
import com.quarovik.library.domain.post.data.Data;
import com.quarovik.library.domain.post.data.Image;
import com.quarovik.library.domain.post.data.Movie;
import com.quarovik.library.domain.post.data.Text;
import com.quarovik.library.domain.post.transition.BaseTransition;
import com.quarovik.library.domain.post.transition.LocationTransition;
import com.quarovik.library.domain.post.transition.TimeTransition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class StoryTest {

	/** A story whose first post holds every kind of data and two transitions to the second. */
	static Story sample() {
		Story story = new Story();
		story.setId(1);
		story.setTitle("Walk");
		story.setSummary("A walk");
		Post start = new Post();
		start.setId(10);
		start.setTitle("Start");
		Post end = new Post();
		end.setId(20);
		end.setTitle("End");

		// The HTML markup goes through unescaped because Text writes its string inside a CDATA
		// section.
		Text text = new Text("Hello <b>there</b>");
		text.setSize(12);
		text.setColor("#fff");
		text.setHtml(true);
		start.addData(text);
		Image image = new Image();
		image.setSrc("images/a.png");
		image.setAdjust(true);
		image.setX(1);
		image.setY(2);
		image.setWidth(3);
		image.setHeight(4);
		start.addData(image);
		Movie movie = new Movie();
		movie.setSrc("movies/m.mp4");
		start.addData(movie);
		Audio audio = new Audio();
		audio.setSrc("audio/a.mp3");
		start.addData(audio);

		LocationTransition toEnd = new LocationTransition();
		Location location = new Location();
		location.setLatitude(38.7);
		location.setLongitude(-9.1);
		location.setRadius(30);
		toEnd.setLocation(location);
		toEnd.setTransitionPost(end);
		start.addTransition(toEnd);
		// The 5000 reappears as delay="5000" in the expected XML.
		TimeTransition later = new TimeTransition(true, 5000);
		later.setTransitionPost(end);
		start.addTransition(later);

		story.addPost(start);
		story.addPost(end);
		return story;
	}

	@Test
	public void serializeWritesPostsDataAndTransitions() {
		String xml = sample().Serialize();

		// These exact substrings fix attribute order and spacing, including the space before each
		// closing bracket. Any change to a Serialize method must update them.
		assertTrue(xml.contains("<story id=\"1\" title=\"Walk\" sumary=\"A walk\" >"));
		assertTrue(xml.contains("<post id=\"10\" title=\"Start\" isPersistent=\"false\" >"));
		// The transitions are numbered 0 and 1 in the order added, and each nests only the id of
		// its target post, 20. The radius 30 prints as 30.0 because it is a double.
		assertTrue(xml.contains("<locationtransition id=\"0\" lat=\"38.7\" long=\"-9.1\" radius=\"30.0\" >\n<post id=\"20\" />"));
		assertTrue(xml.contains("<timetransition id=\"1\" delay=\"5000\" >\n<post id=\"20\" />"));
		assertTrue(xml.contains("<text size=\"12\" color=\"#fff\" isHtml=\"true\" ><![CDATA[Hello <b>there</b>]]></text>"));
		// Data ids follow insertion order across all kinds: text is 0, the image 1, the movie 2
		// and the audio 3. Image attributes come out in the order x, y, height, width, each
		// preceded by two spaces.
		assertTrue(xml.contains("<img id=\"1\"  src=\"images/a.png\"  x=\"1\"  y=\"2\"  height=\"4\"  width=\"3\" />"));
		assertTrue(xml.contains("<mov id=\"2\" src=\"movies/m.mp4\" />"));
		assertTrue(xml.contains("<audio id=\"3\" src=\"audio/a.mp3\" />"));
	}

	@Test
	public void deserializeRebuildsTheSameStory() throws Exception {
		Story story = sample();
		// The summary and title contain &, quotes and <, and they are expected to come back
		// unchanged after the XML round trip.
		story.setSummary("Tom & \"Jerry\" <3");
		story.getPost(10L).setTitle("A<B");
		String xml = story.Serialize();

		Story back = Story.deserialize(xml);

		// Comparing the two XML strings checks every field at once, including the ids read back.
		assertEquals(xml, back.Serialize());
		assertEquals("Tom & \"Jerry\" <3", back.getSummary());
		// Both transitions lead to a post that comes later in the file.
		for (BaseTransition transition : back.getPost(10L).getTransitions()) {
			// assertSame requires the transition's target to be the very Post object the story
			// holds, not a copy with the same id.
			assertSame(back.getPost(20L), transition.getTransitionPost());
		}
	}

	@Test
	public void deserializeTrimsAttributesDropsDanglingTransitionsAndNeedsAStory() throws Exception {
		Story story = Story.deserialize("<story id=\" 3 \" title=\"\uFEFFWalk\uFEFF\">"
				+ "<post id=\"1\" title=\"A\"><transitions>"
				+ "<timetransition id=\"0\" delay=\"1\"><post id=\"9\" /></timetransition>"
				+ "</transitions><data></data></post></story>");

		assertEquals(3, story.getId());
		assertEquals("Walk", story.getTitle());
		assertTrue(story.getPost(1L).getTransitions().isEmpty());
		// A story whose title has only those escapes is expected to read back an empty title. A
		// root element other than story yields null rather than an exception.
		assertEquals("", Story.deserialize("<story title=\"\u03A9\u03B4\u03CC\u03C2\" />").getTitle());
		assertNull(Story.deserialize("<stories />"));
	}

	@Test
	public void serializeJsonKeepsExposedFieldsOnly() {
		// Only @Expose fields are expected in the JSON, so there is no id and no labels. A
		// transition names its target by postId, 20 here, instead of nesting the post.
		JsonObject json = JsonParser.parseString(sample().SerializeJson()).getAsJsonObject();

		assertEquals("Walk", json.get("title").getAsString());
		assertEquals("A walk", json.get("summary").getAsString());
		assertFalse(json.has("id"));
		assertFalse(json.has("labels"));
		JsonObject post = json.getAsJsonArray("posts").get(0).getAsJsonObject();
		assertEquals("Hello <b>there</b>", post.getAsJsonArray("data").get(0).getAsJsonObject().get("text").getAsString());
		JsonObject transition = post.getAsJsonArray("transitions").get(0).getAsJsonObject();
		assertEquals(20, transition.get("postId").getAsLong());
		assertEquals(38.7, transition.getAsJsonObject("location").get("latitude").getAsDouble(), 0);
	}

	@Test
	public void editStoryDetachesTransitionsIntoARemovedPost() {
		Story story = sample();
		Post start = story.getPost(10L);
		Post end = story.getPost(20L);

		// Adding a post that is already in the story is expected to be ignored, so the count stays
		// at 2.
		story.addPost(start);
		assertEquals(2, story.getPosts().size());

		// Removing post 20 is also expected to drop both transitions in post 10 that led to it.
		// Later, adding a label twice keeps only one copy.
		story.removePost(end);
		assertEquals(Collections.singletonList(start), story.getPosts());
		assertNull(story.getPost(20L));
		assertTrue(start.getTransitions().isEmpty());

		story.AddLabels("Games");
		story.AddLabels("Games");
		assertEquals(Collections.singletonList("Games"), story.getLabels());
	}

	@Test
	public void editPostNumbersMovesAndRemovesItsParts() {
		Post post = new Post();
		Text a = new Text("a"), b = new Text("b"), c = new Text("c");
		post.addData(a);
		post.addData(b);
		post.addData(c);
		// Adding a data that is already in the post is ignored, so the list stays a, b, c.
		post.addData(a);
		assertEquals(Arrays.<Data>asList(a, b, c), post.getData());
		assertSame(c, post.getData(2));

		// Moving the first item up or the last item down changes nothing. Moving c up gives a, c,
		// b, and moving a down then gives c, a, b. An item not in the post is ignored.
		post.moveDataUp(a);
		post.moveDataDown(c);
		assertEquals(Arrays.<Data>asList(a, b, c), post.getData());
		post.moveDataUp(c);
		post.moveDataDown(a);
		post.moveDataDown(new Text("absent"));
		assertEquals(Arrays.<Data>asList(c, a, b), post.getData());

		// getData looks items up by the id they received when added, not by position. a kept id 0,
		// so after it is removed, id 0 finds nothing, even though c now sits first in the list c,
		// b.
		post.removeData(a);
		assertNull(post.getData(0));
		assertEquals(Arrays.<Data>asList(c, b), post.getData());

		TimeTransition first = new TimeTransition(), second = new TimeTransition();
		post.addTransition(first);
		post.addTransition(second);
		assertSame(second, post.getTransition(1));
		post.removeTransition(first);
		assertNull(post.getTransition(0));
		assertEquals(Collections.singletonList(second), post.getTransitions());

		TimeTransition other = new TimeTransition();
		other.setId(2);
		List<BaseTransition> replaced = new ArrayList<BaseTransition>(Collections.singletonList(other));
		// After the transitions are replaced by a list holding only id 2, id 1 finds nothing. The
		// next transition added is expected to get id 3.
		post.setTransitions(replaced);
		assertEquals(replaced, post.getTransitions());
		assertNull(post.getTransition(1));
		TimeTransition added = new TimeTransition();
		post.addTransition(added);
		assertSame(other, post.getTransition(2));
		assertSame(added, post.getTransition(3));
	}
}
