/*
 * Format pattern with three %s slots; osrev is the device's SDK level.
 */
package com.zenlerio.jio.jiocore.utils.network;

import android.os.Build;

public abstract class AppsUrls {
	public static final String APPS_URL_FORMAT = "%s/snw/users/%s/apps?switchBoxId=%s&os=android&osrev="
			+ Build.VERSION.SDK_INT;
}
