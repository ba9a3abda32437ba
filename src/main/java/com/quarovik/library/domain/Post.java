/*
 * Models one post of a story as an ordered list of content items plus a list of outgoing
 * transitions, each also indexed by id for lookup. Ids are assigned by the post itself from
 * per-post counters when an item or transition is added, overwriting any id it had. The transition
 * list and its map are read and changed only while holding oTransitions, while the data methods
 * take no lock. Serialize writes a post element with the transitions first and then the data, each
 * produced by the item's own Serialize.
 */
package com.quarovik.library.domain;

import com.google.gson.annotations.Expose;
import com.quarovik.library.domain.post.data.Data;
import com.quarovik.library.domain.post.transition.BaseTransition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Post extends DomainObject {

	// Lock guarding transitions and transitionMap
	Object oTransitions = new Object();
	
	/**
	 * Kept in display order; moveDataUp and moveDataDown reorder it, while idDataMap finds the
	 * same items by id.
	 */
	@Expose protected List<Data> data;
	@Expose protected String title;
	@Expose protected String summary;
	@Expose protected String backgroundColor;
	protected Location location;
	@Expose protected List<BaseTransition> transitions;
	/**
	 * Index of transitions by id, kept in step with the list by every method that changes either,
	 * always under oTransitions.
	 */
	protected Map<Long, BaseTransition> transitionMap;
	
	private HashMap<Long, Data> idDataMap;

	/**
	 * Next ids to hand out. They start at zero and only grow, so an id freed by removal is not
	 * reused.
	 */
	private long maxIdData;
	private long maxIdTransition;
	
	@Expose private boolean isPersistent;
	@Expose private boolean isFirstPost;

	// -------------------------------------------------------------------------
	// Specific
	// ---------------

	public boolean isPersistent() {
		return this.isPersistent;
	}

	public void setPersistent(boolean isPersistent) {
		this.isPersistent = isPersistent;
	}

	public boolean isFirstPost() {
		return this.isFirstPost;
	}

	public void setFirstPost(boolean isFirstPost) {
		this.isFirstPost = isFirstPost;
	}

	// -------------------------------------------------------------------------
	// Setters & Getters
	// ---------------

	public String getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(String backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public List<Data> getData() {
		return data;
	}

	public BaseTransition getTransition(long transitionId) {
		BaseTransition transition;
		
		synchronized (oTransitions) {
			transition = transitionMap.get(transitionId);
		}
		
		return transition;
	}
	
	public List<BaseTransition> getTransitions() {
		
		List<BaseTransition> result;
		synchronized(oTransitions) {
			// The copy is made under the lock, so callers, Serialize among them, can iterate it
			// while other threads add or remove transitions.
			result = new ArrayList<BaseTransition>(this.transitions);
		}
		return result;
	}

	public void setTransitions(List<BaseTransition> transitions) {
		
		synchronized(oTransitions) {
			// The given list is kept, not copied, so later add and remove calls change the
			// caller's list. Map entries use each transition's existing id and replace earlier
			// entries; later added transitions are numbered above the highest id.
			this.transitions = transitions;
			transitionMap.clear();
			for(BaseTransition baseTransition : transitions) {
				transitionMap.put(baseTransition.getId(), baseTransition);
				// For example, if the given transitions have ids 3 and 7, the counter becomes at
				// least 8.
				maxIdTransition = Math.max(maxIdTransition, baseTransition.getId() + 1);
			}
		}
	}

	public void addTransition(BaseTransition transition) {
		
		synchronized(oTransitions) {
			// contains uses equals, so a transition already present is ignored and keeps its id. A
			// new one has its id overwritten with the next counter value; for example, the first
			// transition added to a new post gets id 0.
			if (!this.transitions.contains(transition)) {
				transition.setId(maxIdTransition++);
				this.transitions.add(transition);
				this.transitionMap.put(transition.getId(), transition);
			}
		}
	}

	public void removeTransition(BaseTransition transition) {
		
		synchronized(oTransitions) {
			if (this.transitions.contains(transition)) {
				this.transitions.remove(transition);
				// The map entry is found by the transition's current id.
				this.transitionMap.remove(transition.getId());
			}
		}
	}	
	// -------------------------------------------------------------------------
	// Constructor
	// ---------------

	public Post() {
		this.data = new ArrayList<Data>();
		this.transitions = new ArrayList<BaseTransition>();
		this.transitionMap = new HashMap<Long, BaseTransition>();
		this.idDataMap = new HashMap<Long, Data>();
	}

	// -------------------------------------------------------------------------
	// Interface: Data
	// ---------------

	public void addData(Data data) {

		// Follows the same rule as addTransition: a new item's id is replaced by maxIdData, so ids
		// within one post run 0, 1, 2 in the order items are added.
		if (!this.data.contains(data)) {
			
			data.setId(maxIdData++);
			this.data.add(data);
			this.idDataMap.put(data.getId(), data);
		}
	}

	public void removeData(Data data) {

		if (this.data.contains(data)) {
			this.data.remove(data);
			this.idDataMap.remove(data.getId());
		}
	}

	public Data getData(long dataId) {
		
		Data result = null;
		// An unknown id gives null.
		if(idDataMap.containsKey(dataId)) {
			result = idDataMap.get(dataId);
		}
		
		return result;
	}
	
	public void moveDataUp(Data data) {

		int currPosition = this.data.indexOf(data);

		// Index -1 (absent) and 0 (already first) leave the list unchanged. For example, an item
		// at 2 is removed and reinserted at 1, swapping places with its neighbour.
		if (currPosition > 0) {
			this.data.remove(currPosition);
			this.data.add(--currPosition, data);
		}
	}

	public void moveDataDown(Data data) {

		int currPosition = this.data.indexOf(data);

		// Absent data and the last element stay where they are.
		if (currPosition >= 0 && currPosition < this.data.size() - 1) {
			this.data.remove(currPosition);
			// For example, with three items the one at index 1 is removed, leaving two, and is
			// inserted at 2, the end.
			this.data.add(++currPosition, data);
		}
	}

	// -------------------------------------------------------------------------
	// Interface: Serialize
	// ---------------
	
	@Override
	public String Serialize() {

		String serial = "";

		// The title passes through Story.EscapeXml and the flag is written as true or false.
		// Summary, location and background colour are not written.
		serial += "<post id=\"" + getId() + "\" " + "title=\"" + Story.EscapeXml(getTitle())
				+ "\" " + "isPersistent=\"" + isPersistent + "\" >\n";
	
		serial += "<transitions>\n";
		for (BaseTransition transition : getTransitions()) {
			serial += transition.Serialize();
		}
		serial += "</transitions>\n";

		// Items are written in list order, so the order set by moveDataUp and moveDataDown is kept
		// in the output.
		serial += "<data>";
		for (Data data : getData()) {
			serial += data.Serialize();
		}
		serial += "</data>";

		serial += "</post>\n";

		return serial;
	}	
}
