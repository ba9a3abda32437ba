import com.quarovik.library.StoryService;
import com.quarovik.library.domain.Post;
import com.quarovik.library.domain.Story;
import com.quarovik.library.domain.factory.InternalStorageStoryFactory;
import com.quarovik.library.domain.post.transition.BaseTransition;

/**
 * Saves the sample stories into the folder given as the first argument, reads them back and
 * prints each story's posts with the post each transition leads to.
 */
public class StoryExample {

	public static void main(String[] args) {
		InternalStorageStoryFactory factory = new InternalStorageStoryFactory(args[0]);

		for (Story story : new StoryService().GetDummyHistories()) {
			factory.saveStory(story);
		}

		for (Story story : factory.loadStories(true)) {
			System.out.println(story.getTitle() + " (" + story.getPosts().size() + " posts)");
			for (Post post : story.getPosts()) {
				System.out.println("  post " + post.getId() + ": " + post.getTitle());
				for (BaseTransition transition : post.getTransitions()) {
					System.out.println("    -> post " + transition.getTransitionPost().getId() + ": "
							+ transition.getTransitionPost().getTitle());
				}
			}
		}
	}
}
