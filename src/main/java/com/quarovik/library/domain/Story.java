/*
 * Holds one story's posts, labels and extracted media files, writes the story as XML or JSON,
 * rebuilds it from XML, and unpacks its zip archive's media entries on a background thread.
 * Parsing runs from deserialize through deserializePost into deserializeTransition and
 * deserializeData. Transitions first record their target post id in static maps, and deserialize
 * links them once every post of the story exists. startLoadData registers each extracted entry in
 * complexData and then fires, once, the callbacks registered through addStoryLoadedCallback. The
 * posts list and the loading flags each have their own lock object.
 */
package com.quarovik.library.domain;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.quarovik.library.domain.post.data.Audio;
import com.quarovik.library.domain.post.data.Data;
import com.quarovik.library.domain.post.data.Image;
import com.quarovik.library.domain.post.data.Movie;
import com.quarovik.library.domain.post.data.Text;
import com.quarovik.library.domain.post.transition.BaseTransition;
import com.quarovik.library.domain.post.transition.LocationTransition;
import com.quarovik.library.domain.post.transition.TimeTransition;
import com.quarovik.library.tools.CustomUncaughtExceptionHandler;
import com.quarovik.library.tools.FileTools;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Story extends DomainObject
{
  public String getFilePath() {
    return filePath;
  }

  public void setFilePath(String filePath) {
    this.filePath = filePath;
  }

  public long getLastModified() {
    return lastModified;
  }

  public void setLastModified(long lastModified) {
    this.lastModified = lastModified;
  }

  /**
   * The zip archive read by startLoadData; its absolute path is prefixed to each entry name to
   * form the name handed to FileTools for the temp file.
   */
  File           storyFile;
  @Expose
  String         title;
  @Expose
  String         summary;
  String         filePath;
  long           lastModified;

  protected String iconSrc;
  protected String previewImageSrc;

  /**
   * Lock for posts and postMap, taken by addPost, removePost, getPosts and setPosts.
   */
  Object oPosts = new Object();
  @Expose
  List<Post> posts                          = new ArrayList<Post>();
  /**
   * Index of posts by id, kept in step with posts by addPost and removePost; setPosts replaces
   * only the list and leaves this map as it was.
   */
  Map<Long, Post> postMap                     = new HashMap<Long, Post>();
  List<String>   labels = new ArrayList<String>();
  /**
   * Maps a zip entry name to its extracted temp file, filled by the load thread and read by
   * getComplexData; Hashtable locks each call and rejects null keys and values.
   */
  Hashtable<String, File> complexData = new Hashtable<String, File>();

  boolean isLoaded = false;
  /**
   * Each flag has its own lock, so reading one flag never waits on the other.
   */
  Object oIsLoaded = new Object();
  boolean isLoading = false;
  Object oIsLoading = new Object();

  public boolean isLoaded() {
    synchronized (oIsLoaded) {
      return isLoaded;
    }
  }

  private void setLoaded(boolean isLoaded) {
    synchronized (oIsLoaded) {
      this.isLoaded = isLoaded;
    }
  }

  public boolean isLoading() {
    synchronized (oIsLoading) {
      return isLoading;
    }
  }

  private void setLoading(boolean isLoading) {
    synchronized (oIsLoading) {
      this.isLoading = isLoading;
    }
  }

  public String getIconSrc() {
    return iconSrc;
  }

  public void setIconSrc(String iconSrc) {
    this.iconSrc = iconSrc;
  }

  public String getPreviewImageSrc() {
    return previewImageSrc;
  }

  public void setPreviewImageSrc(String previewImageSrc) {
    this.previewImageSrc = previewImageSrc;
  }


  /**
   * Each registered callback receives exactly one of these two calls, after which it is dropped
   * from the list.
   */
  public static interface IStoryLoaded
  {
    void storyLoaded();

    void errorLoadingStory(Exception e);
  }

  List<IStoryLoaded> storyLoadedCallbacks = new ArrayList<>();
  Object oStoryCallback = new Object();
  /**
   * If the story is already loaded, the callback fires at once, and so does every other callback
   * still pending. After a failed load isLoaded stays false, so a new callback waits for a later
   * successful load.
   */
  public void addStoryLoadedCallback(IStoryLoaded callback) {
    if (callback == null) return;
    synchronized (oStoryCallback) {
      storyLoadedCallbacks.add(callback);
    }

    if (isLoaded()) {
      notifyFinishedLoadingStory();
    }
  }

  /**
   * The list is copied and cleared under the lock, and the callbacks run outside it, so a callback
   * may register another without deadlock and no callback is called twice.
   */
  private void notifyFinishedLoadingStory() {
    List<IStoryLoaded> callbacks;
    synchronized (oStoryCallback) {
      callbacks = new ArrayList<>(storyLoadedCallbacks);
      storyLoadedCallbacks.clear();
    }
    for (IStoryLoaded callback : callbacks) {
      callback.storyLoaded();
    }
  }

  private void notifyLoadingStoryError(Exception e) {
    List<IStoryLoaded> callbacks;
    synchronized (oStoryCallback) {
      callbacks = new ArrayList<>(storyLoadedCallbacks);
      storyLoadedCallbacks.clear();
    }
    for (IStoryLoaded callback : callbacks) {
      callback.errorLoadingStory(e);
    }
  }


  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public File getStoryFile() {
    return storyFile;
  }

  public void setStoryFile(File storyFile) {
    this.storyFile = storyFile;
  }

  public String getSummary() {
    return summary;
  }

  public void setSummary(String summary) {
    this.summary = summary;
  }

  /**
   * Returns a copy, so callers can iterate without holding oPosts, and edits to the returned list
   * do not change the story.
   */
  public List<Post> getPosts()
  {
    synchronized (oPosts) {
      return new ArrayList<>(posts);
    }
  }

  /**
   * Stores the caller's list itself rather than a copy.
   */
  public void setPosts(List<Post> posts) {
    synchronized (oPosts) {
      this.posts = posts;
    }
  }

  public List<String> getLabels() {
    return labels;
  }

  /**
   * Duplicates are detected with equals, so each label is kept once.
   */
  public void AddLabels(String label) {
    if (!this.labels.contains(label)) {
      this.labels.add(label);
    }
  }

  /**
   * Duplicates are judged by List.contains (equals). A different post carrying an id already in
   * use is still appended, and it replaces the older entry in postMap.
   */
  public void addPost(Post post) {
    synchronized (oPosts) {
      if (!posts.contains(post)) {
        posts.add(post);

        postMap.put(post.getId(), post);
      }
    }
  }

  /**
   * Transitions that point at the removed post are first collected in toRemove and then removed,
   * because removing them while iterating getTransitions could fail if that method returns the
   * live list. After that the post leaves both the list and the index.
   */
  public void removePost(Post post) {
    synchronized (oPosts) {
      if (posts.contains(post)) {
        for (Post p : posts) {
          List<BaseTransition> toRemove = new ArrayList<>();
          for (BaseTransition t : p.getTransitions()) {
            if (t.getTransitionPost().equals(post)) {
              toRemove.add(t);
            }
          }
          for (BaseTransition baseTransition : toRemove) {
            p.removeTransition(baseTransition);
          }
        }
        posts.remove(post);

        postMap.remove(post.getId());
      }
    }

  }

  /**
   * Returns null when no post has this id.
   */
  public Post getPost(Long postId) {
    if (postMap.containsKey(postId)) {
      return postMap.get(postId);
    } else {
      return null;
    }
  }

  public File getComplexData(String src)
  {
    // The null check is needed because Hashtable.containsKey(null) throws NullPointerException.
    if (src!= null && complexData.containsKey(src)) {
      return complexData.get(src);
    } else {
      return null;
    }
  }

  @Override
  public String Serialize()
  {
    String serial = new String();
    serial += "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n";
    serial += "<story id=\"" + getId() + "\" " +
        "title=\"" + EscapeXml(getTitle()) + "\" " +
        "sumary=\"" + EscapeXml(getSummary()) + "\" " + ">\n";

    for (Post post : getPosts())
    {
      serial += post.Serialize();
    }

    serial += "</story>\n";
    return serial;
  }

  public String SerializeJson() {
    Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    return gson.toJson(this);
  }

  /**
   * Static and synchronized on the class, like the other deserialize methods, so the shared static
   * maps serve one parse at a time. Each story element creates a new Story and only the last one
   * is returned; with no story element the result is null. A missing id becomes -1, and a
   * non-numeric id throws NumberFormatException.
   */
  public static synchronized Story deserialize(String xml) throws Exception
  {
    Story story = null;
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    try {
      // External entity resolution is turned off where the parser supports it; a parser without
      // these features just continues.
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    } catch (ParserConfigurationException e) {
      // the parser does not support these features
    }
    DocumentBuilder builder = factory.newDocumentBuilder();
    // The bytes are UTF-8, as the XML declaration says.
    Document dom = builder.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    NodeList stories = dom.getElementsByTagName("story");

    for (int i = 0; i< stories.getLength(); i++)
    {
      Node storyNode = stories.item(i);
      story = new Story();

      HashMap<String, String> sProps = GetNodeProperties(storyNode, "id", "title", "sumary", "iconSrc", "previewImageSrc");
      story.setId(sProps.containsKey("id") ? Long.parseLong(sProps.get("id")) : -1);
      story.setTitle(sProps.containsKey("title") ? sProps.get("title") : null);
      story.setSummary(sProps.containsKey("sumary") ? sProps.get("sumary") : null);
      story.setIconSrc(sProps.containsKey("iconSrc") ? sProps.get("iconSrc") : null);
      story.setPreviewImageSrc(sProps.containsKey("previewImageSrc") ? sProps.get("previewImageSrc") : null);

      // Local index used only for linking transitions; with duplicate post ids the last post
      // parsed wins.
      HashMap<Long, Post> postMap = new HashMap<Long, Post>();
      // Only transitionPosts is reset for each story; transitionFromPost keeps entries from
      // earlier calls and is read only for targets that cannot be resolved.
      transitionPosts = new HashMap<BaseTransition, Long>();

      // Only direct child elements named post, in any letter case, become posts; text and other
      // elements are skipped.
      for (Node sChild = storyNode.getFirstChild(); sChild != null; sChild = sChild.getNextSibling())
      {
        if (sChild.getNodeType() == Node.ELEMENT_NODE)
        {
          if (sChild.getNodeName().equalsIgnoreCase("post")) {
            Post post = deserializePost(sChild);
            story.addPost(post);
            postMap.put(post.getId(), post);
          }
        }
      }

      // Link transitions to their target posts; drop transitions whose target is missing
      for (Map.Entry<BaseTransition, Long> transitionNodeId : transitionPosts.entrySet()) {
        // Example: a transition whose post child has id 7 is linked to post 7 if it was parsed;
        // otherwise it is removed from the post that declared it.
        if (postMap.containsKey(transitionNodeId.getValue())) {
          transitionNodeId.getKey().setTransitionPost(postMap.get(transitionNodeId.getValue()));
        } else {
          transitionFromPost.get(transitionNodeId.getKey()).removeTransition(transitionNodeId.getKey());
        }
      }
    }
    return story;
  }

  /**
   * A missing id becomes -1 and a missing isPersistent becomes false, while backgroundColor is set
   * only when present, so Post keeps its own default. Only transitions and data children are read,
   * and each transition is mapped to its owning post before being added to it.
   */
  private static synchronized Post deserializePost(Node postNode) {
    Post post = new Post();

    HashMap<String, String> pProps = GetNodeProperties(postNode, "id", "title", "isPersistent", "backgroundColor", "iconSrc", "previewImageSrc");

    post.setId(pProps.containsKey("id") ? Long.parseLong(pProps.get("id")) : -1);
    post.setTitle(pProps.containsKey("title") ? pProps.get("title") : null);
    post.setPersistent(pProps.containsKey("isPersistent") ? Boolean.parseBoolean(pProps.get("isPersistent")) : false);
    if (pProps.containsKey("backgroundColor")) {
      post.setBackgroundColor(pProps.get("backgroundColor"));
    }

    NodeList childs = postNode.getChildNodes();
    for(int i =0; i<childs.getLength(); i++) {
      Node pChild = childs.item(i);
      if (pChild.getNodeType() == Node.ELEMENT_NODE) {
        if (pChild.getNodeName().equalsIgnoreCase("transitions")) {
          for (Node tChild = pChild.getFirstChild(); tChild != null; tChild = tChild.getNextSibling())
          {
            if (tChild.getNodeType() == Node.ELEMENT_NODE)
            {
              BaseTransition transition = deserializeTransition(tChild);
              transitionFromPost.put(transition, post);
              post.addTransition(transition);
            }
          }
        }
        if (pChild.getNodeName().equalsIgnoreCase("data")) {
          for (Node tChild = pChild.getFirstChild(); tChild != null; tChild = tChild.getNextSibling())
          {
            if (tChild.getNodeType() == Node.ELEMENT_NODE)
            {
              Data data = deserializeData(tChild);
              post.addData(data);
            }
          }
        }
      }
    }
    return post;
  }

  /**
   * The element name, in any letter case, selects a text, img, mov or audio item; any other name
   * returns null.
   */
  private static synchronized Data deserializeData(Node dataNode) {
    Data data = null;

    if (dataNode.getNodeName().equalsIgnoreCase("text"))
    {
      Text text = new Text();
      HashMap<String, String> pProps = GetNodeProperties(dataNode, "size", "color", "backgroundColor", "isHtml");
      if (pProps.containsKey("size")) text.setSize(Integer.parseInt(pProps.get("size")));
      if (pProps.containsKey("color")) text.setColor(pProps.get("color"));
      if (pProps.containsKey("backgroundColor")) text.setBackgroundColor(pProps.get("backgroundColor"));
      if (pProps.containsKey("isHtml")) text.setHtml(Boolean.parseBoolean(pProps.get("isHtml")));
      // setText is called once for each text or CDATA child, in document order; child elements are
      // ignored.
      for (Node tChild = dataNode.getFirstChild(); tChild != null; tChild = tChild.getNextSibling())
      {
        if (tChild.getNodeType() == Node.TEXT_NODE || tChild.getNodeType() == Node.CDATA_SECTION_NODE)
        {
          text.setText(tChild.getNodeValue());
        }
      }
      data = text;
    }

    if (dataNode.getNodeName().equalsIgnoreCase("img"))
    {
      Image img = new Image();
      HashMap<String, String> pProps = GetNodeProperties(dataNode, "id", "src", "islocal", "x", "y", "height", "width");

      img.setId(pProps.containsKey("id") ? Long.parseLong(pProps.get("id")) : -1);
      img.setSrc(pProps.containsKey("src") ? pProps.get("src") : null);
      img.setLocal(pProps.containsKey("islocal") ? Boolean.parseBoolean(pProps.get("islocal")) : false);
      // An x attribute switches on adjust and then requires y, height and width too; if any of
      // them is missing, Long.parseLong(null) throws NumberFormatException.
      if (pProps.containsKey("x")) {
        img.setAdjust(true);
        img.setX(Long.parseLong(pProps.get("x")));
        img.setY(Long.parseLong(pProps.get("y")));
        img.setHeight(Long.parseLong(pProps.get("height")));
        img.setWidth(Long.parseLong(pProps.get("width")));
      }
      data = img;
    }

    if (dataNode.getNodeName().equalsIgnoreCase("mov"))
    {
      Movie mov = new Movie();
      HashMap<String, String> pProps = GetNodeProperties(dataNode, "id", "src", "islocal");

      mov.setId(pProps.containsKey("id") ? Long.parseLong(pProps.get("id")) : -1);
      mov.setSrc(pProps.containsKey("src") ? pProps.get("src") : null);
      mov.setLocal(pProps.containsKey("islocal") ? Boolean.parseBoolean(pProps.get("islocal")) : false);
      data = mov;
    }

    if (dataNode.getNodeName().equalsIgnoreCase("audio"))
    {
      Audio audio = new Audio();
      HashMap<String, String> pProps = GetNodeProperties(dataNode, "id", "src", "islocal");

      audio.setId(pProps.containsKey("id") ? Long.parseLong(pProps.get("id")) : -1);
      audio.setSrc(pProps.containsKey("src") ? pProps.get("src") : null);
      audio.setLocal(pProps.containsKey("islocal") ? Boolean.parseBoolean(pProps.get("islocal")) : false);
      data = audio;
    }

    return data;
  }

  /**
   * transitionPosts maps each parsed transition to its target post id, and transitionFromPost maps
   * it to the post that contains it; deserialize uses both for linking.
   */
  static HashMap<BaseTransition, Long> transitionPosts = new HashMap<BaseTransition, Long>();
  static HashMap<BaseTransition, Post> transitionFromPost = new HashMap<BaseTransition, Post>();

  /**
   * Handles locationtransition and timetransition elements and returns null for any other name. A
   * missing lat, long, radius or delay becomes -1. The target id comes from the id attribute of a
   * post child. If there are several post children the last one wins, and a post child with
   * attributes but no id throws NullPointerException.
   */
  private static synchronized BaseTransition deserializeTransition(Node transitionNode)
  {
    BaseTransition result = null;
    if (transitionNode.getNodeName().equalsIgnoreCase("locationtransition"))
    {
      LocationTransition locationTransition = new LocationTransition();
      HashMap<String, String> pProps = GetNodeProperties(transitionNode, "id", "lat", "long", "radius");
      locationTransition.setId(pProps.containsKey("id") ? Long.parseLong(pProps.get("id")) : -1);
      Location location = new Location();
      location.setLatitude(pProps.containsKey("lat") ? Double.parseDouble(pProps.get("lat")) : -1);
      location.setLongitude(pProps.containsKey("long") ? Double.parseDouble(pProps.get("long")) : -1);
      location.setRadius(pProps.containsKey("radius") ? Double.parseDouble(pProps.get("radius")) : -1);
      locationTransition.setLocation(location);
      for (Node tChild = transitionNode.getFirstChild(); tChild != null; tChild = tChild.getNextSibling())
      {
        if (tChild.getNodeType() == Node.ELEMENT_NODE)
        {
          if (tChild.getNodeName().equalsIgnoreCase("post")) {
            if (tChild.hasAttributes()) {
              transitionPosts.put(locationTransition, Long.parseLong(tChild.getAttributes().getNamedItem("id").getNodeValue()));
            }
          }
        }
      }
      result = locationTransition;
    }

    if (transitionNode.getNodeName().equalsIgnoreCase("timetransition"))
    {
      TimeTransition timeTransition = new TimeTransition();
      HashMap<String, String> pProps = GetNodeProperties(transitionNode, "id", "delay");
      timeTransition.setId(pProps.containsKey("id") ? Long.parseLong(pProps.get("id")) : -1);
      timeTransition.setDelay(pProps.containsKey("delay") ? Long.parseLong(pProps.get("delay")) : -1);
      for (Node tChild = transitionNode.getFirstChild(); tChild != null; tChild = tChild.getNextSibling())
      {
        if (tChild.getNodeType() == Node.ELEMENT_NODE)
        {
          if (tChild.getNodeName().equalsIgnoreCase("post")) {
            if (tChild.hasAttributes()) {
              transitionPosts.put(timeTransition, Long.parseLong(tChild.getAttributes().getNamedItem("id").getNodeValue()));
            }
          }
        }
      }
      result = timeTransition;
    }

    return result;
  }

  /**
   * Returns only the requested names that are present, each passed through TrimString; absent
   * names are left out of the map rather than mapped to null. getNamedItem matches names
   * case-sensitively, and the node must be an element so that getAttributes is not null.
   */
  private static HashMap<String, String> GetNodeProperties(Node node, String... names)
  {
    HashMap<String, String> result = new HashMap<String, String>();

    NamedNodeMap sNodeMap = node.getAttributes();
    for (String name : names)
    {
      Node attribute = sNodeMap.getNamedItem(name);
      if (attribute != null)
      {
        if ((attribute.getNodeValue() != null) && (attribute.getNodeType() == Node.ELEMENT_NODE || attribute.getNodeType() == Node.TEXT_NODE ||  attribute.getNodeType() == Node.ATTRIBUTE_NODE))
        {
          String value = attribute.getNodeValue();
          value = TrimString(value);
          result.put(name, value);
        }
      }
    }

    return result;
  }

  // Trims whitespace, then strips leading and trailing characters above U+00FF
  private static String TrimString(String value) {
    // String.trim removes only characters up to U+0020; the two loops then strip characters above
    // U+00FF from both ends.
    String result = value.trim();
    int startIndex;
    // Example: for the characters EM SPACE, a, b, c, EM SPACE (EM SPACE is U+2003), trim keeps all
    // five, startIndex stops at 1 and endIndex at 3, and the result is abc.
    for (startIndex = 0; startIndex < result.length(); startIndex ++)
    {
      if (result.charAt(startIndex) <= 255)
        break;
    }
    // If every character is above U+00FF, startIndex reaches the length and endIndex reaches -1;
    // for a length of 2 that gives substring(2, max(2, 0)), an empty string.
    int endIndex;
    for (endIndex = result.length() -1; endIndex >= 0; endIndex --)
    {
      if (result.charAt(endIndex) <= 255)
        break;
    }

    // A value made only of such characters becomes empty.
    result = result.substring(startIndex, Math.max(startIndex, endIndex +1));

    return result;
  }

  // Escapes the characters that would end or break a double-quoted XML attribute
  static String EscapeXml(String value) {
    // The ampersand is replaced first so the ones added by later replacements are not escaped
    // again: a"b becomes a&quot;b, not a&amp;quot;b. Apostrophes and > are left as they are, since
    // attributes are double-quoted.
    return value == null ? null : value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
  }

  /**
   * Canonical paths resolve .. and symbolic links before the comparison. The appended separator
   * stops a sibling such as /tmp/ab from passing as inside /tmp/a.
   */
  private static boolean isInsideDirectory(File dir, File file) throws IOException {
    String base = dir.getCanonicalPath();
    if (!base.endsWith(File.separator)) {
      base += File.separator;
    }
    return file.getCanonicalPath().startsWith(base);
  }

  Object oLoadDataThread = new Object();
  /**
   * Created at most once per Story and never set back to null, so after a finished, failed or
   * interrupted run later calls to startLoadData start nothing.
   */
  Thread loadDataThread = null;

  /**
   * Only sets the interrupt flag on a running thread; it does nothing if loading never started or
   * has ended.
   */
  public void stopLoadData() {
    synchronized (oLoadDataThread) {
      if (loadDataThread != null && loadDataThread.isAlive()) {
        loadDataThread.interrupt();
      }
    }
  }

  public void addComplexData(String filename, File temp) {
    // A null file is skipped; Hashtable.put would throw NullPointerException on it.
    if (temp != null) {
      complexData.put(filename, temp);
    }
  }
  
  public void startLoadData() {
    // Returns at once when loading has already succeeded; otherwise the lock below ensures only
    // one thread is ever created.
    if (isLoaded())
      return;

    synchronized (oLoadDataThread) {
      if (loadDataThread == null) {
        loadDataThread = new Thread(new Runnable() {
          @Override
          public void run() {
            // setDefaultUncaughtExceptionHandler is static, so this sets the handler for every
            // thread in the JVM, not just this one.
            Thread.setDefaultUncaughtExceptionHandler(new CustomUncaughtExceptionHandler());

            setLoading(true);
            setLoaded(false);
            FileInputStream fis = null;
            ZipInputStream zis = null;

            File tempDir;
            // Repeats, with no delay or limit, until FileTools returns a temp directory that
            // exists.
            do {
              tempDir = FileTools.getTmpDir();
            }while (tempDir == null || !tempDir.exists());

            try
            {
              fis = new FileInputStream(storyFile);
              zis = new ZipInputStream(fis);

              ZipEntry ze;

              while ((ze = zis.getNextEntry()) != null)
              {
                File temp = null;

                String filename = ze.getName();
                // Skips story.xml in any letter case, directory entries, and names already
                // registered, so a file added through addComplexData is not extracted again.
                if (filename.equalsIgnoreCase("story.xml") || ze.isDirectory() || complexData.containsKey(filename))
                {
                  continue;
                }

                String newFileName = storyFile.getAbsolutePath() + filename;
                temp = FileTools.getTmpFile(tempDir, newFileName);
                // The name built from the archive path and the entry name is turned into a temp
                // file by FileTools. An entry whose file resolves outside tempDir aborts the whole
                // load with an IOException.
                if (!isInsideDirectory(tempDir, temp))
                {
                  throw new IOException("Entry is outside of the target dir: " + filename);
                }

                // An existing temp file is reused as it is, and the entry's bytes are not read.
                if (temp.exists())
                {
                  System.out.println("File " + filename + " is already extracted.");
                }
                else
                {
                  System.out.println("Unzipping: " + filename);
                  temp = FileTools.saveToTmpFile(zis, tempDir, newFileName);
                }
                // Closes the current entry so getNextEntry moves to the following one.
                zis.closeEntry();
                addComplexData(filename, temp);
              }
              System.out.println("Finished loading stories somehow");
              // The flags change before the callbacks run, so each callback sees isLoaded true,
              // and a callback registered after setLoaded fires through addStoryLoadedCallback
              // instead.
              setLoading(false);
              setLoaded(true);
              notifyFinishedLoadingStory();
            }
            catch (Exception e)
            {
              // Any exception stops at the failing entry. Entries extracted before it stay in
              // complexData, isLoaded stays false, and the pending callbacks receive
              // errorLoadingStory.
              System.out.println(e.getMessage());
              setLoading(false);
              notifyLoadingStoryError(e);
            }
            finally
            {
              try
              {
                // Closing the ZipInputStream also closes the FileInputStream it wraps, and closing
                // the FileInputStream a second time does nothing.
                if (zis != null) zis.close();
                if (fis != null) fis.close();
              }
              catch (IOException e)
              {
                System.out.println(e.getMessage());
              }
            }
          }
        });
        loadDataThread.start();
      }
    }
  }
}
