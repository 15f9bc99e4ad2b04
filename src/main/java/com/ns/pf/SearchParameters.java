/*
 * Holds one shared set of picture search settings: the picture mode, a history filter flag, and a
 * sorted map from category keyword to an enabled or disabled state. The categories are read from
 * PF.CATEGORY_FILE when the single instance is built, fall back to built-in defaults when nothing
 * loads, and are written back by persist. The enabled keywords are turned into a display string, a
 * keyword set or a URL query fragment. Changes to mode or categories are reported to registered
 * ParameterChangeListeners.
 */
package com.ns.pf;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

// parameters for fetching pictures from picture search engines
public class SearchParameters {
	// picture mode
	public static final int PICTURE_MODE_ALL = 0, PICTURE_MODE_TALL = 1,
			PICTURE_MODE_WIDE = 2;
	// category state
	public final static int CATEGORY_DISABLED = 0, CATEGORY_ENABLED = 1;
	private int pictureMode = PICTURE_MODE_ALL;
	/**
	 * Kept sorted by key, so every string built from it lists keywords alphabetically.
	 */
	private SortedMap<String, Integer> category = new TreeMap<String, Integer>();
	private boolean filterHistory = true;
	private static SearchParameters instance;
	private List<ParameterChangeListener> listeners = null;

	// private constructor
	private SearchParameters() {
		Properties pc = new Properties();
		try {
			pc = PF.load(PF.CATEGORY_FILE);
			for (Object key : pc.keySet()) {
				try {
					// Each entry is parsed on its own, so a value that is not a number is skipped
					// without losing the rest.
					category.put(key + "", new Integer(pc.get(key) + ""));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Also reached when loading throws, so a missing or unreadable file still gives defaults.
		if (category.size() == 0) {
			restoreDefault();
		}
	}

	// get single instance of parameter class
	public static SearchParameters getInstance() {
		// Built on the first call and returned unchanged afterwards.
		if (instance == null) {
			instance = new SearchParameters();
		}
		return instance;
	}

	// restore category to default values
	public void restoreDefault() {
		// Entries are put into the existing map without clearing it, so keys not listed here keep
		// their state; only "wallpaper girl" starts enabled.
		category.put("photography", CATEGORY_DISABLED);
		category.put("girl", CATEGORY_DISABLED);
		category.put("baby", CATEGORY_DISABLED);
		category.put("movie poster", CATEGORY_DISABLED);
		category.put("art", CATEGORY_DISABLED);
		category.put("macro", CATEGORY_DISABLED);
		category.put("portrait", CATEGORY_DISABLED);
		category.put("nature", CATEGORY_DISABLED);
		category.put("people", CATEGORY_DISABLED);
		category.put("wedding", CATEGORY_DISABLED);
		category.put("city", CATEGORY_DISABLED);
		category.put("villa", CATEGORY_DISABLED);
		category.put("wallpaper", CATEGORY_DISABLED);
		category.put("wallpaper girl", CATEGORY_ENABLED);
		category.put("wallpaper flower", CATEGORY_DISABLED);
		category.put("Steve Jobs", CATEGORY_DISABLED);
	}

	// persist parameters
	public void persist() throws Exception {
		Properties pc = new Properties();
		for (String key : category.keySet()) {
			// Values are stored as decimal strings, the form the constructor parses back.
			pc.put(key, category.get(key).intValue() + "");
		}
		PF.store(pc, PF.CATEGORY_FILE);
	}

	public boolean isFilterHistory() {
		return filterHistory;
	}

	public void setFilterHistory(boolean filterHistory) {
		this.filterHistory = filterHistory;
	}

	// get picture mode
	public int getPictureMode() {
		return pictureMode;
	}

	// get displayed category
	public String getDisplayedCategory() {
		StringBuffer sb = new StringBuffer();
		for (String s : category.keySet()) {
			if (category.get(s) == CATEGORY_ENABLED) {
				sb.append(s);
				sb.append(", ");
			}
		}
		// The trailing ", " is cut off, for example "art, city, " becomes "art, city"; with
		// nothing enabled the fixed text is returned instead.
		return sb.length() == 0 ? "Random pictures" : sb.substring(0,
				sb.length() - 2);
	}

	// get category keywords
	public Set<String> getCategoryStringArray(int number) {
		// Stays null when no category is enabled, and callers check for that.
		Set<String> words = null;
		if (category.size() == 0) {
			restoreDefault();
		}
		for (String s : category.keySet()) {
			if (category.get(s) == CATEGORY_ENABLED) {
				if (words == null) {
					words = new TreeSet<String>();
				}
				words.add(s);
				number--;
				// The count is tested after each add, so at least one keyword is returned even for
				// a number of 0 or less; with the defaults and 2, only "wallpaper girl" is
				// returned.
				if (number <= 0) {
					break;
				}
			}
		}
		return words;
	}

	// get category as query parameter
	public String getCategoryString() {
		StringBuffer sb = new StringBuffer();
		for (String s : category.keySet()) {
			if (category.get(s) == CATEGORY_ENABLED) {
				sb.append("%22");
				// Each keyword is quoted with %22 and its spaces become +, for example "movie
				// poster" gives %22movie+poster%22.
				sb.append(s.replace(" ", "+"));
				sb.append("%22");
				sb.append("+OR+");
			}
		}
		final String result;
		if (sb.length() == 0) {
			SimpleDateFormat sdf = new SimpleDateFormat();
			sdf.applyPattern("MMM+dd");
			// With nothing enabled, the query is the current month abbreviation and day joined by
			// a plus, quoted with %22.
			result = "%22" + sdf.format(new Date(System.currentTimeMillis())) + "%22";
		} else {
			// Drops the final "+OR+", which is 4 characters.
			result = sb.substring(0, sb.length() - 4);
		}
		return result;
	}

	// set picture mode
	public void setPictureMode(int mode) throws Exception {
		if (mode < PICTURE_MODE_ALL || mode > PICTURE_MODE_WIDE) {
			throw new Exception("Invalid mode value:" + mode);
		}
		if (pictureMode != mode) {
			// Listeners are called before the field changes, so getPictureMode still returns the
			// old mode during the callbacks.
			notifyPictureModeChange(pictureMode, mode);
			pictureMode = mode;
		}
	}

	// set category
	public void setCategory(SortedMap<String, Integer> newCategory)
			throws Exception {
		if (newCategory == null) {
			throw new Exception("Parameter newCategory is null");
		}
		String oldCategory = getCategoryString();
		// The caller's map is kept itself, so later edits to it change these settings without any
		// notification.
		this.category = newCategory;
		String newCat = getCategoryString();
		// Only a change in the built query string counts, compared ignoring case, so changes that
		// leave the same keywords enabled notify no one.
		if (!oldCategory.equalsIgnoreCase(newCat)) {
			notifyCategoryChange(oldCategory, getCategoryString());
		}
	}

	// notify parameter change listeners
	private void notifyPictureModeChange(int oldMode, int newMode) {
		if (listeners == null || listeners.size() == 0) {
			return;
		}
		for (ParameterChangeListener pcl : listeners) {
			// A listener that throws is logged, and the rest are still called.
			try {
				pcl.onPictureModeChanged(oldMode, newMode);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	// notify parameter change listeners
	private void notifyCategoryChange(String oldCategory, String newCategory) {
		if (listeners == null || listeners.size() == 0) {
			return;
		}
		for (ParameterChangeListener pcl : listeners) {
			try {
				pcl.onCategoryChanged(oldCategory, newCategory);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	// add parameter change listener
	public void addListener(ParameterChangeListener l) {
		if (listeners == null) {
			listeners = new ArrayList<ParameterChangeListener>();
		}
		listeners.add(l);
	}

	// get key words and its state
	public SortedMap<String, Integer> getRawCategory() {
		// Returns the live map, so changes made through it take effect here directly.
		return category;
	}
}
