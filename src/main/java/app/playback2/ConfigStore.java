package app.playback2;

import android.content.Context;
import android.util.Xml;

import app.logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * Reads and writes the XML config file that stores the playback state.
 */
public class ConfigStore {
	/**
	 * Checked by isInternalConfig together with the app files directory.
	 */
	public static String dataDir = "/data/data/com.example.AudioBookBox/files/";

	/**
	 * Static and filled by the first constructor, so all instances share these prefixes.
	 */
	private static Set<String> storagePrefixes;

	private String configPath;

	/** Serializer for generating XML files. */
	private XmlSerializer serializer = null;

	/** Output fliestream */
	private FileOutputStream output;

	/** Input fliestream */
	private FileInputStream input;

	/** parser, for reading the XML file attributes and tags. */
	private XmlPullParser pullParser;

	private String replacementRoot = null;

	private Context context;

	/**
	 * Constructor
	 *
	 * @param xmlPath
	 *            path
	 * @param context
	 *            context
	 */
	public ConfigStore(String xmlPath, Context context) {
		this.context = context;
		if(storagePrefixes==null) {
			storagePrefixes = new HashSet<String>();
			storagePrefixes.add(".storage.");
			storagePrefixes.add(".sdcard.");
			storagePrefixes.add(".mnt.");
		}
		configPath = resolvePath(xmlPath);
	}

	/**
	 * Only changes the path once replacementRoot is set. Slashes become dots, the first matching
	 * storage prefix is replaced by the root plus "/", and ".." becomes ".". Example: root "/r"
	 * and "/storage/e/b/config.xml" give "/r/e.b.config.xml". The prefixes act as regular
	 * expressions, where "." matches any character. Other paths keep all their parts under the
	 * root: "/x/b/config.xml" gives "/r/.x.b.config.xml".
	 */
	private String resolvePath(String xmlPath){
		String result = xmlPath;
		if(xmlPath != null && replacementRoot != null) {
			String withPoints = xmlPath.replace('/', '.');
			result = replacementRoot + '/' + withPoints;
			for (String root : storagePrefixes)
				if (withPoints.startsWith(root)) {
					result = withPoints.replaceFirst(root, replacementRoot + '/');
					break;
				}
			xmlPath = result.replace("..", ".");
		}
		return xmlPath;
	}

	/**
	 * Does nothing unless createFile set up the serializer.
	 */
	public void writeAttribute(String attrName, String attrValue){
		try{
			if(serializer != null){
				serializer.attribute(null, attrName, attrValue);
			}
		} catch (IllegalArgumentException | IllegalStateException | IOException e) {
			Logger.getInstance().logException(e);
		}
	}

	/**
	 * Ends the Config tag and the document, then clears the serializer so a second close does not
	 * end them again.
	 */
	public void close(){
		if (serializer != null) {
			try {
				serializer.endTag(null, "Config");
				serializer.endDocument();
				// write xml data into the FileOutputStream
				serializer.flush();
				serializer = null;
			} catch (IllegalArgumentException | IllegalStateException | IOException e) {
				Logger.getInstance().logException(e);
			}
		}
		if(output != null) {
			try {
				output.close();
			} catch (IOException e) {
				Logger.getInstance().logException(e);
			}
		}
		if(input != null){
			try {
				input.close();
			} catch (IOException e) {
				Logger.getInstance().logException(e);
			}
		}
	}

	/**
	 * On a match, the parser is left on that start tag and the input stays open for getAttribute.
	 * close must follow. An empty or malformed file logs the exception and returns false.
	 */
	public boolean hasTag(String tag) {
		File xmlPath = new File(configPath);
		if(!xmlPath.exists()) {
			Logger.getInstance().logWarning("Xml file not found : " + configPath);
			return false;
		}
		try {
			input = new FileInputStream(xmlPath);
		} catch (FileNotFoundException e) {
			Logger.getInstance().logException(e);
		}
		if(input != null) {
			pullParser = Xml.newPullParser();
			try {
				// auto-detect the encoding form the stream
				pullParser.setInput(input, null);
				int eventType = pullParser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					String name = null;
					switch (eventType) {
						case XmlPullParser.START_DOCUMENT:
							new ArrayList<Integer>();
							break;
						case XmlPullParser.START_TAG:
							name = pullParser.getName();
							if (tag.equals(name)) {
								return true;
							}
							break;
						case XmlPullParser.END_TAG:
							name = pullParser.getName();
							break;
					}
					eventType = pullParser.next();
				}
			} catch (Exception e) {
				Logger.getInstance().logException(e);
			}
		}
		return false;
	}

	/**
	 * Only valid after hasTag returned true. It reads the current start tag and returns "" for a
	 * missing attribute.
	 */
	public String getAttribute(String attr){
		int count = pullParser.getAttributeCount();
		for(int i=0; i<count; i++){
			if(attr.equals(pullParser.getAttributeName(i))){
				return pullParser.getAttributeValue(i);
			}
		}
		return "";
	}

	/**
	 * Closes open streams when collected.
	 */
	@Override
	protected void finalize() {
		close();
	}

	/**
	 * Determines the xml path and create a file if necessary.
	 *
	 * @param dir
	 *            path of the configuration
	 * @return absolute path
	 */
	public String openConfig(String dir, String rootValue) {
		// dir is expected to end in "/" or "." (see getPathPrefix).
		String absoluteDir = String.format("%s%s", dir, "config.xml");
		if(rootValue != null) {
			replacementRoot = rootValue;
			absoluteDir = resolvePath(absoluteDir);
		}
		configPath = absoluteDir;
		int len = configPath.length();

		// For paths of 196 characters or more, len-196 characters are cut from the front of the
		// last segment. Example: length 200 drops 4 characters. A last segment not longer than
		// that, such as "config.xml" in a long book folder, is kept whole. Empty segments are
		// skipped when the path is rejoined, and an absolute path stays absolute.
		if(len >= 196) {
			String []values = configPath.split("/");
			StringBuilder absdir = new StringBuilder(configPath.startsWith("/") ? "/" : "");
			for(int i=0, count=values.length-1; i<count; i++){
				if(values[i].length() > 0) {
					absdir.append(values[i]);
					absdir.append("/");
				}
			}
			String last = values[values.length-1];
			absdir.append(last.length() > len-196 ? last.substring(len-196) : last);
			configPath = absdir.toString();
		}
		File file = new File(configPath);
		// The missing file is created empty, so later exists checks pass even before anything is
		// written.
		if (!file.exists())
			try {
				file.createNewFile();
			} catch (IOException e) {
				Logger.getInstance().logException(e);
				// Only this exact message triggers the short name: the name's hashCode plus ".xml"
				// in the same directory, which may be negative, such as "-123.xml".
				if(e.getMessage().equals("File name too long")){
					file = hashedFile(file);
					configPath = file.getPath();
					try {
						file.createNewFile();
					} catch (IOException ex) {
						Logger.getInstance().logException(ex);
					}
				}
			} catch (Exception e){
				Logger.getInstance().logException(e);
			}
		return configPath;
	}

	public File hashedFile(File file){
		int value = file.getName().hashCode();
		return new File(file.getParent(), String.valueOf(value) + ".xml");
	}

	/**
	 * True under either data directory, or when the last segment is exactly "config.xml".
	 * Shortened, hashed or dotted names only count when they lie under those directories.
	 */
	public boolean isInternalConfig() {
		boolean ret = false;
		if(configPath != null) {
			if(configPath.contains(dataDir) || configPath.contains(context.getFilesDir().getPath()))
				return true;
			int pos = configPath.lastIndexOf("/");
			if(pos >= 0){
				if(configPath.substring(pos+1).equals("config.xml")){
					ret = true;
				}
			}
		}
		return ret;
	}

	/**
	 * Setup file to store a position.
	 *
	 * @param filePath
	 *            - path of the XML file
	 */
	public boolean createFile(String filePath) {
		boolean isCreated = true;
		configPath = filePath;
		File xmlFileObject = new File(configPath);
		try {
			xmlFileObject.createNewFile();
		} catch (Exception e) {
			Logger.getInstance().logException(e);
			return false;
		}

		/* write XML file stream is connected */
		try {
			output = new FileOutputStream(xmlFileObject);
		} catch (FileNotFoundException e) {
			Logger.getInstance().logException(e);
			isCreated = false;
			return false;
		}
		/*
		 * Establish the serializer with the XML EventFactory.
		 */
		serializer = Xml.newSerializer();
		/* Give the file and settings to the serializer. */
		try {
			serializer.setOutput(output, "UTF-8");
			serializer.startDocument(null, Boolean.valueOf(true));
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			/* Start the root tag. */
			serializer.startTag(null, "Config");
		} catch (Exception e) {
			isCreated = false;
			Logger.getInstance().logException(e);
		}

		return isCreated;
	}
}
