/*
 * Keeps a fixed table of nine pictures, keyed 1 through 9, and picks or shuffles their IDs with a
 * SecureRandom. The single instance is built during class initialization, and its constructor
 * fills the static table, so any static lookup call first triggers that setup. pickRandomId keeps
 * one chosen ID across calls, shuffledIds returns a fresh order each time, and the lookup methods
 * map an ID to its resources, password or description.
 */
package com.zenlerio.jio.jiocore;

import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.switchapp.R;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class PictureMatcher {
	private static final Logger log = Logger.getInstance();

	/**
	 * A map of picture IDs (1 through 9) to the details of each picture: its
	 * small and full drawable resources, password and content description.
	 */
	private static HashMap<Integer, PictureInfo> pictures;

	// A randomly selected picture ID. ONLY the pickRandomId() method should
	// update this.
	private Integer selectedId;

	// The controller is a singleton
	private static final PictureMatcher instance = new PictureMatcher();

	// The random-number generator that selects pictures.
	private static SecureRandom random = new SecureRandom();

	// Forbid external instantiation
	private PictureMatcher() {
		// pictures has no initializer, so it is still null when the static instance field runs
		// this constructor; the null check creates it once and nothing later resets it.
		if (pictures == null) {
			pictures = new HashMap<Integer, PictureInfo>();
		}
		pictures.put(1, new PictureInfo(this, R.drawable.pic_01, R.drawable.pic_01_big, "2130837620", "tiger"));
		pictures.put(2, new PictureInfo(this, R.drawable.pic_02, R.drawable.pic_02_big, "2130837622", "temple"));
		pictures.put(3, new PictureInfo(this, R.drawable.pic_03, R.drawable.pic_03_big, "2130837624", "house"));
		pictures.put(4, new PictureInfo(this, R.drawable.pic_04, R.drawable.pic_04_big, "2130837626", "bushes"));
		pictures.put(5, new PictureInfo(this, R.drawable.pic_05, R.drawable.pic_05_big, "2130837628", "flower"));
		pictures.put(6, new PictureInfo(this, R.drawable.pic_06, R.drawable.pic_06_big, "2130837630", "river"));
		pictures.put(7, new PictureInfo(this, R.drawable.pic_07, R.drawable.pic_07_big, "2130837632", "statue"));
		pictures.put(8, new PictureInfo(this, R.drawable.pic_08, R.drawable.pic_08_big, "2130837634", "tower"));
		pictures.put(9, new PictureInfo(this, R.drawable.pic_09, R.drawable.pic_09_big, "2130837636", "redfort"));
	}

	// The singleton accessor
	public static PictureMatcher getInstance() {
		return instance;
	}

	/**
	 * With rightPlayer true a new ID is always drawn; with false the earlier choice is reused, so
	 * only the first false call draws. Example: false returns 4, false again returns 4, then true
	 * may return 7.
	 */
	public Integer pickRandomId(boolean rightPlayer) {
		if (rightPlayer || selectedId == null) {
			ArrayList<Integer> thumbs = new ArrayList<Integer>(pictures.keySet());
			Collections.shuffle(thumbs, random);
			// The index spans 0 to pictures.size() - 1, so with nine entries any of the nine
			// shuffled IDs can be chosen.
			selectedId = thumbs.get(random.nextInt(pictures.size()));
		}
		return selectedId;
	}

	/**
	 * Returns a new list on each call, so callers may reorder it without touching the table.
	 */
	public ArrayList<Integer> shuffledIds() {
		ArrayList<Integer> thumbs = new ArrayList<Integer>(pictures.keySet());
		Collections.shuffle(thumbs, random);
		return thumbs;
	}

	public static String passwordForId(Integer id) {
		String password = null;
		// An ID outside 1 to 9, or null, yields null with a warning; each lookup below follows the
		// same pattern.
		if (pictures.containsKey(id)) {
			password = pictures.get(id).password;
			log.debug("PictureMatchingController", "getPasswordForId(" + id + ") password found");
		} else {
			log.warn("PictureMatchingController", "getPasswordForId(" + id + ") NOT FOUND");
		}
		return password;
	}

	public static Integer smallPictureForId(Integer id) {
		Integer resId = null;
		if (pictures.containsKey(id)) {
			resId = pictures.get(id).smallResId;
			log.debug("PictureMatchingController", "smallPictureForId(" + id + ") resource id: " + resId);
		} else {
			log.warn("PictureMatchingController", "smallPictureForId(" + id + ") NOT FOUND");
		}
		return resId;
	}

	public static Integer fullPictureForId(Integer id) {
		Integer resId = null;
		if (pictures.containsKey(id)) {
			resId = pictures.get(id).fullResId;
			log.debug("PictureMatchingController", "fullPictureForId(" + id + ") resource id: " + resId);
		} else {
			log.warn("PictureMatchingController", "fullPictureForId(" + id + ") NOT FOUND");
		}
		return resId;
	}

	public static String contentDescForId(Integer id) {
		String contentDesc = null;
		if (pictures.containsKey(id)) {
			contentDesc = pictures.get(id).description;
			log.debug("PictureMatchingController", "getContentDesc(" + id + ") content description: " + contentDesc);
		} else {
			log.warn("PictureMatchingController", "getContentDesc(" + id + ") NOT FOUND");
		}
		return contentDesc;
	}

}
