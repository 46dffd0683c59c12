/*
 * Bundles one picture's small and full drawable ids, password and description, tied to the
 * PictureMatcher that created it.
 */
package com.zenlerio.jio.jiocore;

class PictureInfo {
	final PictureMatcher owner;
	int smallResId;
	int fullResId;
	String password;
	String description;

	PictureInfo(PictureMatcher picture, int w, int x, String pword, String desc) {
		owner = picture;
		smallResId = w;
		fullResId = x;
		password = pword;
		description = desc;
	}

}
