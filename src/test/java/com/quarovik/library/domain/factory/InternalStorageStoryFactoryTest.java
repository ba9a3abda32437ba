/*
 * Tests the factory that saves stories as zip files in a stories folder under a temporary root,
 * and loads them back with their media. Each test gets a fresh root and factory from setUp.
 * tearDown clears the global debugger so that a recorder set in one test never logs in another.
 * Media under preload/ is expected to be unpacked into stories/tmp when stories load. Other media
 * waits for startLoadData, which reports back through IStoryLoaded callbacks.
 */
package com.quarovik.library.domain.factory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quarovik.library.domain.Post;
import com.quarovik.library.domain.Story;
import com.quarovik.library.domain.post.data.Image;
import com.quarovik.library.domain.post.data.Movie;
import com.quarovik.library.tools.CustomUncaughtExceptionHandler;
import com.quarovik.library.tools.FileTools;
import com.quarovik.library.tools.LirDebug;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InternalStorageStoryFactoryTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private InternalStorageStoryFactory factory;
	private File stories;

	@Before
	public void setUp() {
		// The factory takes the root path and keeps its stories in the stories subfolder, which
		// the tests inspect directly.
		factory = new InternalStorageStoryFactory(folder.getRoot().getPath());
		stories = new File(folder.getRoot(), "stories");
	}

	@After
	public void tearDown() {
		LirDebug.setDebugger(null);
	}

	/** A one-post story whose image src is registered to a file holding content. */
	private Story storyWithImage(String title, String src, String content) throws IOException {
		Story story = new Story();
		story.setTitle(title);
		Post post = new Post();
		post.setId(1);
		Image image = new Image();
		image.setSrc(src);
		post.addData(image);
		story.addPost(post);
		File media = folder.newFile();
		Files.write(media.toPath(), content.getBytes("UTF-8"));
		// This ties the image's src path to a real file, whose bytes the saved zip is expected to
		// hold under that same path.
		story.addComplexData(src, media);
		return story;
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	@Test
	public void saveStoryWritesAZipNamedAfterTheTitle() throws Exception {
		// The title Café noir is expected to become the file name Cafe_noir.story, with the accent
		// dropped and the space turned into an underscore.
		Story story = storyWithImage("Café noir", "images/a.png", "png");
		// A second data with the same src goes in once.
		Movie movie = new Movie();
		movie.setSrc("images/a.png");
		story.getPost(1L).addData(movie);

		String path = factory.saveStory(story);
		// Saving the same unsaved story twice must not overwrite the first file, so the second
		// name gets the suffix _1.
		String second = factory.saveStory(story);

		assertEquals(new File(stories, "Cafe_noir.story").getAbsolutePath(), path);
		assertEquals(new File(stories, "Cafe_noir_1.story").getAbsolutePath(), second);
		ZipFile zip = new ZipFile(path);
		List<String> names = new ArrayList<String>();
		for (ZipEntry entry : Collections.list(zip.entries())) {
			names.add(entry.getName());
		}
		// Entry order is fixed: the XML, the JSON, the folder entries images/ and movies/, then
		// each media file. The image file appears only once even though two data use images/a.png.
		assertEquals(Arrays.asList("story.xml", "story.json", "images/", "movies/", "images/a.png"), names);
		zip.close();
	}

	@Test
	public void savingALoadedStoryReplacesItsOwnFile() throws Exception {
		String path = factory.saveStory(storyWithImage("Walk", "images/a.png", "png"));
		Story loaded = factory.loadStory(new File(path), true);

		// A loaded story keeps its file, so saving it writes back to the same path and no
		// Walk_1.story appears. The filter skips the tmp folder.
		assertEquals(path, factory.saveStory(loaded));
		assertArrayEquals(new String[] { "Walk.story" }, stories.list((dir, name) -> !name.equals("tmp")));

		// A media file that cannot be read fails the save, and the old file comes back.
		byte[] before = Files.readAllBytes(new File(path).toPath());
		loaded.addComplexData("images/a.png", new File(folder.getRoot(), "missing.png"));
		factory.saveStory(loaded);
		assertArrayEquals(new String[] { "Walk.story" }, stories.list((dir, name) -> !name.equals("tmp")));
		// The byte-for-byte comparison shows that the earlier zip is the one left in place, not
		// merely a file with the same name.
		assertArrayEquals(before, Files.readAllBytes(new File(path).toPath()));
	}

	@Test
	public void loadStoriesReadsStoriesAndExtractsPreloadedMedia() throws Exception {
		String path = factory.saveStory(storyWithImage("Walk", "preload/p.png", "preloaded"));

		List<Story> loaded = factory.loadStories(false);
		assertEquals(1, loaded.size());
		assertEquals("Walk", loaded.get(0).getTitle());
		// The media under preload/ is expected to be extracted during loadStories, so
		// getComplexData returns a file holding the original content.
		assertEquals("preloaded", read(loaded.get(0).getComplexData("preload/p.png")));

		// A story can also be looked up by the hashCode of its absolute file path, which serves as
		// its id here.
		Story byId = factory.loadStory(new File(path).getAbsolutePath().hashCode(), true);
		assertEquals(new File(path), byId.getStoryFile());
		assertEquals(path, factory.loadStory(new File(path), false).getFilePath());
	}

	@Test
	public void aStoryWhoseXmlIsBrokenIsLeftOutAndLoggedToTheCallersDebugger() throws Exception {
		factory.saveStory(storyWithImage("Walk", "images/a.png", "png"));
		// A zip holding only a truncated story.xml is placed next to the valid story.
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(new File(stories, "Broken.story")));
		zos.putNextEntry(new ZipEntry("story.xml"));
		zos.write("<story".getBytes("UTF-8"));
		zos.close();
		// With no debugger set, the log calls go nowhere.
		assertEquals(1, factory.loadStories(false).size());
		final List<String> logged = new ArrayList<String>();
		LirDebug.setDebugger(new Recorder(logged));

		List<Story> loaded = factory.loadStories(false);

		assertEquals(1, loaded.size());
		assertEquals("Walk", loaded.get(0).getTitle());
		// The recorder stores the message and the exception's toString, so the joined log shows
		// the message line followed by the SAX parse error.
		assertTrue(String.join("\n", logged).contains("Could not deserialize story\norg.xml.sax.SAXParseException"));
	}

	@Test
	public void startLoadDataExtractsMediaInTheBackground() throws Exception {
		String path = factory.saveStory(storyWithImage("Walk", "images/a.png", "png"));
		Story story = factory.loadStory(new File(path), true);
		// The image under images/ is not extracted by loadStory, so getComplexData stays null
		// until startLoadData runs.
		assertNull(story.getComplexData("images/a.png"));
		Callback callback = new Callback();
		story.addStoryLoadedCallback(callback);

		story.startLoadData();

		// The latch waits up to 10 seconds for either callback, since the assertions must not run
		// before loading ends.
		assertTrue(callback.done.await(10, TimeUnit.SECONDS));
		assertNull(callback.error);
		assertTrue(story.isLoaded());
		assertFalse(story.isLoading());
		assertEquals("png", read(story.getComplexData("images/a.png")));
		// The background load is expected to install CustomUncaughtExceptionHandler as the
		// JVM-wide default handler.
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomUncaughtExceptionHandler);
	}

	@Test
	public void startLoadDataReportsAMissingFile() throws Exception {
		String path = factory.saveStory(storyWithImage("Walk", "images/a.png", "png"));
		Story story = factory.loadStory(new File(path), true);
		// Deleting the zip after loading makes the background extraction fail. That failure must
		// reach errorLoadingStory and leave the story neither loaded nor loading.
		new File(path).delete();
		Callback callback = new Callback();
		story.addStoryLoadedCallback(callback);

		story.startLoadData();

		assertTrue(callback.done.await(10, TimeUnit.SECONDS));
		assertTrue(callback.error != null);
		assertFalse(story.isLoaded());
		assertFalse(story.isLoading());
	}

	@Test
	public void clearTmpDirRemovesExtractedMedia() throws Exception {
		factory.saveStory(storyWithImage("Walk", "preload/p.png", "preloaded"));
		factory.loadStories(false);
		// Loading extracts the preloaded image into stories/tmp as its only entry, and clearTmpDir
		// is expected to delete that entry along with the folder.
		assertEquals(1, new File(stories, "tmp").list().length);

		FileTools.clearTmpDir();

		assertFalse(new File(stories, "tmp").exists());
	}

	/**
	 * Counts down once on either outcome. error is volatile because the callback may run on a
	 * thread other than the test's.
	 */
	static class Callback implements Story.IStoryLoaded {
		final CountDownLatch done = new CountDownLatch(1);
		volatile Exception error;

		public void storyLoaded() {
			done.countDown();
		}

		public void errorLoadingStory(Exception e) {
			error = e;
			done.countDown();
		}
	}

	/**
	 * Collects log messages for the assertions. The exception overload records only toString, so
	 * stack traces are not captured.
	 */
	static class Recorder implements LirDebug.IDebug {
		final List<String> lines;

		Recorder(List<String> lines) {
			this.lines = lines;
		}

		public void log(String tag, String message) {
			lines.add(message);
		}

		public void log(String tag, String source, String message) {
			lines.add(message);
		}

		public void log(String tag, String source, Exception e) {
			lines.add(e.toString());
		}
	}
}
