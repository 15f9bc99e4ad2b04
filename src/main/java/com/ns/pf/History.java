/*
 * Singleton that keeps two maps across runs. One holds the last visited index per picture mode and
 * category string. The other maps each visited PictureResult hash code to the category string
 * current when it was seen. The constructor fills both from the properties loaded for
 * PROGRESS_FILE and VISITED_FILE, skipping entries whose numbers don't parse; persist() writes
 * both back as strings.
 */
package com.ns.pf;

import java.util.Hashtable;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;

public class History {
	private static History self;
	
	Hashtable<String, Integer> progress = new Hashtable<String, Integer>();
	SortedMap<Integer, String> visited = new TreeMap<Integer, String>();

	private History() {
		Properties pp = new Properties();
		Properties pv = new Properties();

		try {
			pp = PF.load(PF.PROGRESS_FILE);
			for(Object key : pp.keySet()) {
				try {
					progress.put("" + key, new Integer(""+pp.get(key)));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			pv = PF.load(PF.VISITED_FILE);
			for(Object key : pv.keySet()) {
				try {
					visited.put(new Integer(""+key), ""+pv.get(key));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void persist() throws Exception {
		Properties pp = new Properties();
		Properties pv = new Properties();
		
		for(String key : progress.keySet()) {
			pp.put(key, "" + progress.get(key));
		}
		
		for(Integer key : visited.keySet()) {
			pv.put(""+key, visited.get(key));
		}
		
		PF.store(pp, PF.PROGRESS_FILE);
		PF.store(pv, PF.VISITED_FILE);
	}

	public static History getInstance() {
		if (self == null) {
			self = new History();
		}
		return self;
	}

	public void clear() {
		progress.clear();
		visited.clear();
	}

	public int getVisitedPictureNumber() {
		return visited.size();
	}

	public void updatePrograss(int pictureMode, String categories, int latestVisitedIndex) {
		// The key is the mode number followed directly by the string: mode 2 with "cats" gives
		// "2cats".
		String key = pictureMode + categories;
		progress.put(key, latestVisitedIndex);
	}

	public int readPrograss(int pictureMode, String categories) {
		String key = pictureMode + categories;
		if(progress.containsKey(key)) {
			return progress.get(pictureMode + categories);
		} else {
			return 0;
		}
	}

	public boolean isVisited(PictureResult pr) {
		// Null, zero-size or URL-less results count as already visited, and addVisited never
		// stores them.
		if(pr == null || pr.getSize() == 0 || pr.getOrigUrl()==null) {
			return true;
		}
		// Matching is by hashCode alone, so two results with equal hash codes share one entry.
		if(visited.containsKey(pr.hashCode())) {
			return true;
		} else {
			return false;
		}
	}

	public void addVisited(PictureResult pr) {
		if(pr != null && pr.getSize() != 0 && pr.getOrigUrl()!=null) {
			visited.put(new Integer(pr.hashCode()), PF.getSP().getCategoryString());
		}
	}

	public void clearVisitedByCategoryString(String categoryString) {
		// Loops over a copy so entries can be removed from visited during the loop; the category
		// match ignores case.
		SortedMap<Integer, String> tmp = new TreeMap<Integer, String>();
		tmp.putAll(visited);
		for(Integer hashcode : tmp.keySet()) {
			if(tmp.get(hashcode).equalsIgnoreCase(categoryString)) {
				visited.remove(hashcode);
			}
		}
	}
}
