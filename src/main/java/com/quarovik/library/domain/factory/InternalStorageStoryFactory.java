/*
 * Stores each story as a zip archive with a .story suffix in the stories directory from FileTools,
 * and rebuilds Story objects from such archives. Loading reads story.xml for the story itself and
 * extracts preload/ entries into the temporary directory, then attaches them to the story as
 * complex data keyed by entry name. Saving writes story.xml, story.json and the file behind each
 * image, movie and audio src. Before saving, it renames any loaded file to a _bak copy so that
 * copy can be restored if the save fails.
 */
package com.quarovik.library.domain.factory;

import com.quarovik.library.domain.Post;
import com.quarovik.library.domain.Story;
import com.quarovik.library.domain.post.data.Audio;
import com.quarovik.library.domain.post.data.Data;
import com.quarovik.library.domain.post.data.Image;
import com.quarovik.library.domain.post.data.Movie;
import com.quarovik.library.tools.FileTools;
import com.quarovik.library.tools.LirDebug;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class InternalStorageStoryFactory implements IStoryFactory{

	private static final String STORY_EXTENSION = ".story";

	private static final String PRELOAD_DIR = "preload/";

	public InternalStorageStoryFactory(String path){
		FileTools.setSdCardPath(path);
	}

	/**
	 * The id is the hash code of the file's absolute path, so each file's path is hashed and the
	 * first match wins. Returns null if none matches or the directory cannot be listed.
	 */
	public Story loadStory(long id, boolean keepFiles){
		File myDir = FileTools.getStoriesDir();

		File storyFile = null;
		File[] files = myDir.listFiles();
		if(files != null)
		for(File file : files){
			// hashCode is an int widened to long, so an id outside the int range never matches;
			// unlike loadStories, no extension filter applies here.
			if(file.getAbsolutePath().hashCode() == id){
				storyFile = file;
				break;
			}
		}

		return storyFile!=null?loadStory(storyFile, keepFiles):null;
	}

	public List<Story> loadStories(boolean keepFiles) {

	    List<Story> result = new ArrayList<Story>();

	    File myDir = FileTools.getStoriesDir();

		//gauna pasakojimu failus
		File[] storiesFiles = myDir.listFiles(new FilenameFilter(){
			public boolean accept(File dir, String filename) {
				// Lower-casing with a fixed locale makes the match case-insensitive regardless of
				// the device locale, so Trip.STORY is loaded too.
				return filename.toLowerCase(Locale.ENGLISH).endsWith(STORY_EXTENSION);
			}});

		if(storiesFiles != null){
			for(File file : storiesFiles){
				Story story = loadStory(file, keepFiles);
				// A file that fails to load yields null and is left out, so one bad archive does
				// not stop the rest.
				if(story != null) result.add(story);
			}
		}

		return result;
	}

	/**
	 * Returns the story from story.xml, or null if there was none. Any exception is logged and
	 * whatever was built so far is returned, so a failure after story.xml was read can yield a
	 * story without its extracted files.
	 */
	public Story loadStory(File file, boolean keepFiles){

		Story story = null;

		FileInputStream fis = null;

		ZipInputStream zis = null;

		Object oStory = new Object();

		LirDebug.log("InternalStorageStoryFactory","1");
		try
		{
			LirDebug.log("InternalStorageStoryFactory","2");
			fis = new FileInputStream(file);
			zis = new ZipInputStream(fis);
			ZipEntry ze;

			LirDebug.log("InternalStorageStoryFactory","3");
			// Collected first and attached after the loop, because preload entries may come before
			// story.xml in the archive, while story is still null.
			Map<String,File> complexDatas = new HashMap<String,File>();

			LirDebug.log("InternalStorageStoryFactory","4");
			File tempDir = null;
			// wait until the temporary directory is available
			while(true){
				tempDir  = FileTools.getTmpDir();

				if(tempDir != null && tempDir.exists())
					break;
			}

			LirDebug.log("InternalStorageStoryFactory","5");
			while ((ze = zis.getNextEntry()) != null)
			{
				LirDebug.log("InternalStorageStoryFactory","5.1");
				String filename = ze.getName();
				// story.json is written on save but ignored on load; story.xml alone defines the
				// story.
				if(filename.equalsIgnoreCase("story.json")){
					continue;

				}else if(filename.equalsIgnoreCase("story.xml")){
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
		            int count;
		            while ((count = zis.read(buffer)) != -1) {
		                if (count == 0) {
		                    break;
		                }
		                baos.write(buffer, 0, count);
		            }

		            byte[] bytes = baos.toByteArray();

		            LirDebug.log("InternalStorageStoryFactory","5.1.1");
		            synchronized (oStory) {
		            	story = Story.deserialize(new String(bytes, "UTF-8"));
	            }
		            LirDebug.log("InternalStorageStoryFactory","5.1.2");
	            	// The absolute path set here is the string whose hashCode loadStory(long,
	            	// boolean) matches as the id.
	            	story.setFilePath(file.getAbsolutePath());
	            	story.setLastModified(file.lastModified());

	            	// Only with keepFiles does saveStory later see this file and back it up.
	            	if(keepFiles) story.setStoryFile(file);

				}else if(ze.isDirectory() == false && filename.startsWith(PRELOAD_DIR))
				{
					LirDebug.log("InternalStorageStoryFactory","5.1.2");
					System.out.println("Unzipping: " + filename);

					// The name joins the archive path and the entry name, e.g. /s/Trip.story plus
					// preload/a.jpg, so two stories with the same entry name give different names.
					String newFileName = file.getAbsolutePath()+filename;
					File temp = FileTools.getTmpFile(tempDir,newFileName);
					// An entry whose resolved file lands outside tempDir is skipped without being
					// written.
					if(!isInsideDir(tempDir, temp)){
						LirDebug.log("InternalStorageStoryFactory","Skipping entry outside temporary directory: " + filename);
						zis.closeEntry();
						continue;
					}
					// A file already present from an earlier load is reused rather than written
					// again.
					if(temp.exists()){
						System.out.println("File "+filename+" is already extracted.");
					}else{
						System.out.println("Unzipping: " + filename);
						temp = FileTools.saveToTmpFile(zis,tempDir, newFileName);
					}

					zis.closeEntry();

					// Keyed by the full entry name, including the preload/ prefix.
					complexDatas.put(filename, temp);

				}
			}

			LirDebug.log("InternalStorageStoryFactory","6");

			if(story != null && complexDatas.size()>0)
		        for (Map.Entry<String,File> objects : complexDatas.entrySet()) {
		            story.addComplexData(objects.getKey(),objects.getValue());
		        }

			LirDebug.log("InternalStorageStoryFactory","7");

		}
		catch (Exception e)
		{
			LirDebug.log("LIR", "InternalStorageStoryFactory", "Could not deserialize story\n"+e);
		}
		finally
		{
			try {
				// Closing zis also closes fis underneath it, so the second close has nothing left
				// to do.
				if(zis!=null)zis.close();
				if(fis!=null)fis.close();
			} catch (IOException e) {
				LirDebug.log("LIR", "InternalStorageStoryFactory", e);
			}
		}
		return story;
	}

	/**
	 * Returns the new file's path. A loaded file is first renamed to name_bak. If the save fails,
	 * the new file is deleted and then the backup restored. Otherwise the backup is removed.
	 */
	public String saveStory(Story story)
	{
		File myDir = FileTools.getStoriesDir();

		File oldFile = story.getStoryFile();

		if(oldFile!=null){
			// Freeing the old name lets the loop below pick the same name again when the title is
			// unchanged.
			oldFile.renameTo(new File(myDir,oldFile.getName()+"_bak"));
		}

	     File storyFile = null;
	     int count = 0;
		do{

		     // Spaces become underscores, and NFD splits accented letters into a base letter plus
		     // a mark, which is then dropped as non-ASCII. For example, 'Café au lait' gives
		     // Cafe_au_lait.story, then Cafe_au_lait_1.story, _2 and so on while each name is
		     // taken.
		     String title = Normalizer
		      			.normalize(story.getTitle().replace(" ", "_"), Normalizer.Form.NFD)
		      			.replaceAll("[^\\p{ASCII}]", "");


		       storyFile = new File(myDir, count==0 ? title + STORY_EXTENSION : title + "_" + count + STORY_EXTENSION);
				count++;
		}while(storyFile.exists());

	     boolean failed = false;
	     try {
			// createNewFile is tried only for a writable directory; the FileOutputStream below
			// creates the file in any case and decides failure.
			if(myDir.canWrite()) storyFile.createNewFile();
	     } catch (IOException e2) {
	    	 failed = true;
			LirDebug.log("LIR", "InternalStorageStoryFactory", e2);
		}

	     FileOutputStream fos = null;
	     try {
			fos = new FileOutputStream(storyFile);
		} catch (FileNotFoundException e) {
			failed = true;
			LirDebug.log("LIR", "InternalStorageStoryFactory", e);
		}

	     if(failed==false){

	    	 ZipOutputStream zos = new ZipOutputStream(fos);

	    	 try{

		     // Archive layout read back by loadStory: story.xml, story.json, empty images/ and
		     // movies/ directory entries, then one entry per media source file.
		     ZipEntry ze= new ZipEntry("story.xml");
		     zos.putNextEntry(ze);
		     zos.write(story.Serialize().getBytes("UTF-8"));
		     zos.closeEntry();

	    	 ze= new ZipEntry("story.json");
		     zos.putNextEntry(ze);
		     zos.write(story.SerializeJson().getBytes("UTF-8"));
		     zos.closeEntry();

		     ze= new ZipEntry("images/");
		     zos.putNextEntry(ze);
		     zos.closeEntry();

		     ze= new ZipEntry("movies/");
		     zos.putNextEntry(ze);
		     zos.closeEntry();

		     // Data of any type other than Image, Movie or Audio has no file and adds no entry.
		     for(Post post : story.getPosts()){

		    	 for(Data data : post.getData()){

		    		 try{

			    		 if(data instanceof Image){

			    		 	Image image = (Image) data;
			    		 	SaveComplexData(story, zos, image.getSrc());

			    		 }else if(data instanceof Movie){

			    			 Movie movie = (Movie) data;
			    			 SaveComplexData(story, zos, movie.getSrc());

			    		 }else if(data instanceof Audio){

			    			 Audio audio = (Audio) data;
			    			 SaveComplexData(story, zos, audio.getSrc());
			    		 }

		    		 }catch(ZipException zip){

		    			 // Two data items with the same src would write the same entry twice; that
		    			 // ZipException is ignored because the entry is already in the archive.
		    			 // Any other ZipException reaches the IOException handler and marks the
		    			 // save failed.
		    			 if(zip.getMessage().contains("Entry already exists") || zip.getMessage().contains("duplicate entry")){
		    				 //leidziam, nes reiskias dublis compressiono atveju
		    				 continue;
		    			 }

		    			 throw zip;
		    		 }

		    	 }

		     }

	    	 }catch(IOException ioe){
	    		 failed = true;
	    		 LirDebug.log("LIR", "InternalStorageStoryFactory", ioe);
	    		 System.out.println(ioe.getMessage());
	    	 }

	    	 // Closing runs even after a write error so the streams are released; a close failure
	    	 // also counts as failed.
	    	 try{

		     zos.flush();
		     zos.close();

		     fos.flush();
		     fos.close();

	    	 }catch(IOException ioe){
	    		failed = true;
	    		LirDebug.log("LIR", "InternalStorageStoryFactory", ioe);
	    		System.out.println(ioe.getMessage());
	    	 }

	     }//if !failed

	     // Without a loaded file there is no backup, so a failed save leaves the new file in
	     // place.
	     if(oldFile!=null){
	    	 if(failed){
	    		// Deleting first frees the name in case the new file took the old file's name.
	    		storyFile.delete();
	    		new File(myDir,oldFile.getName()+"_bak").renameTo(new File(myDir,oldFile.getName()));
	    	 }else{
	    		 new File(myDir,oldFile.getName()+"_bak").delete();
	    	 }
	     }

	     // The loop always assigns storyFile, so the path is returned even after a failed save.
	     return storyFile!=null?storyFile.getAbsolutePath():null;
	}

	private static boolean isInsideDir(File dir, File candidate) throws IOException {
		String base = dir.getCanonicalPath();
		// The trailing separator stops a sibling prefix from passing: base /tmp/a accepts /tmp/a/x
		// but not /tmp/ab/x. An IOException here ends the whole load through the outer catch.
		if(!base.endsWith(File.separator)) base = base + File.separator;
		return candidate.getCanonicalPath().startsWith(base);
	}

	private void SaveComplexData(Story story, ZipOutputStream zos, String src)
			throws FileNotFoundException, IOException {
		// Nothing is stored for a null or empty src, or for a src with no file registered in the
		// story.
		if(src==null || src.length()==0)
			return;

		File fileComplex = story.getComplexData(src);
		if(fileComplex==null)
			return;

		FileInputStream fis = new FileInputStream(fileComplex);
		try{
			// The entry name is the src itself, so preload/ sources keep the prefix that loadStory
			// extracts by. The entry stays open until the next putNextEntry or close ends it.
			ZipEntry ze = new ZipEntry(src);
			zos.putNextEntry(ze);

			FileTools.saveToStream(fis, zos);
		}finally{
			fis.close();
		}
	}

}
