package com.zenlerio.jio.jiocore.objects;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.util.Base64;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import com.zenlerio.jio.jiocore.utils.Logger;

/**
 * This is a container for holding details of an Application according to JIO
 * Core standards: an extension of an Object Transfer Object.
 */
public class JioAppObject extends JioTransferObject implements Comparable {
	private static final Logger logger = Logger.getInstance();
	private boolean stateChanged = false;
	private Bitmap icon;

	@Override
	public int compareTo(Object another) {
		// The cast throws ClassCastException if another is not a JioAppObject.
		return compareApps((JioAppObject) another);
	}

	public static final Parcelable.Creator<JioAppObject> CREATOR = new JioAppObjectCreator();

	/** Creates an app object without details */
	public JioAppObject() {
		super((JSONObject) null, 11);
	}

	/** Full constructor - create object from JSON */
	public JioAppObject(JSONObject details) {
		super(details, 11);
	}

	protected JioAppObject(Parcel in) {
		super(in);
	}

	public boolean isUnavailable() {
		return this.getState() == 8;
	}

	public boolean isEnabled() {
		return this.getState() == 1;
	}

	public boolean isDownloading() {
		// Any state from 4 up except 8 and 9 counts, so the installed states 6 and 7 also report
		// downloading.
		return this.getState() >= 4
				&& this.getState() != 8 
				&& this.getState() != 9;
	}

	public boolean isInstalled() {
		// States 6 and up except 8 and 9; 7 (update available) counts as installed.
		return this.getState() >= 6
				&& this.getState() != 8 
				&& this.getState() != 9;
	}

	public boolean isUpdateAvailable() {
		return this.getState() == 7;
	}

	public boolean isStateChanged() {
		return stateChanged;
	}

	public boolean isMandatory() {
		return getBoolean("mandatory", false);
	}

	public boolean isSelected() {
		// Defaults to true, so an app with no stored flag is treated as selected and, through
		// getState, as enabled.
		return getBoolean("selected", true);
	}

	/*
	 * Without a stored state, mandatory or selected apps count as enabled (1),
	 * all others as disabled (0)
	 */
	public int getState() {
		return getInt("key.app.state",
				((isMandatory() || isSelected()) ? 1
						: 0));
	}

	public void setState(int state) {
		// Read before the write, so the log and the change flag compare against the prior value,
		// which may be the default.
		int oldState = getState();
		// a mandatory app is never set below the enabled state
		if ((isMandatory()) && (state < 1)) {
			state = 1;
		}
		if (state != oldState) {
			// Only ever set to true here; it records that some call changed the state.
			stateChanged = true;
		}
		putInt("key.app.state", state);
		logger.debug("JioAppObject",
				this.getPackageName() + " was " + oldState + ", have set current app state to " + state);
	}

	public int getOfflineState() {
		// -1 when no offline state has been stored.
		return getInt("key.app.offline.state", -1);
	}

	public void setOfflineState(int offlineState) {
		putInt("key.app.offline.state", offlineState);
	}

	/**
	 * Offline state 11 is set by PartnerActivationManager once an installed partner app (offline
	 * state 10) has been activated.
	 */
	public boolean isActivated() {
		return getOfflineState() == 11;
	}

	public void setAppId(int appId) {
		putInt("key.app.appid", appId);
	}

	public int getAppId() {
		return getInt("key.app.appid", 0);
	}

	public int getCategoryId() {
		return getInt("categoryId", -1);
	}

	public String getCategoryName() {
		return getString("categoryName");
	}

	public int getSortingSeq() {
		return getInt("sortingSeq", -1);
	}

	public int getAppSortingSeq() {
		return getInt("appSortingSeq", -1);
	}

	public int getAppIdRaw() {
		return getInt("appId", -1);
	}

	/**
	 * The name of the app, stripped of HTML formatting
	 */
	public String getAppName() {
		String name = getString("appName");
		if (name != null) {
			return Html.fromHtml(name).toString();
		} else {
			return name;
		}
	}

	public int getCapId() {
		return getInt("capId", -1);
	}

	/**
	 * The stored file name, or the package name with ".apk" if none is stored
	 */
	public String getFileName() {
		String appFile = getString("key.app.filename");
		if (appFile == null) {
			return getPackageName() + ".apk";
		} else {
			return appFile;
		}
	}

	public long getFileSize() {
		return getLong("appFileSize", 0);
	}

	public String getFilePath() {
		return getString("media.filepath");
	}
	
	public void setFilePath(String filePath) {
		putString("media.filepath", filePath);
	}

	public String getPackageName() {
		return getString("appPackage");
	}

	public String getLogoUrl() {
		return getString("appLogo");
	}

	public String getAppFile() {
		return getString("appFile");
	}

	public String getSha256() {
		return getString("appSHA256");
	}

	public void setIcon(Bitmap icon) {
		this.icon = icon;
	}

	public Bitmap getIcon() {
		if (icon == null) {
			String iconString = getString("key.app.icon");
			// An empty string is skipped like a missing one.
			if (iconString != null && iconString.length() > 0) {
				byte[] bytes = Base64.decode(iconString, Base64.NO_WRAP);
				// Cached in icon after the first successful decode. If decoding gives null, it is
				// retried on the next call.
				icon = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			}
		}
		return icon;
	}

	public boolean hasOffer() {
		return getOffer() != null;
	}

	public void setOffer(JioOfferObject offer) {
		// Stored as a JSON string, which getOffer and hasOffer parse again on every call.
		putObject("key.app.offer", offer != null ? offer.toJsonString() : null);
	}

	public JioOfferObject getOffer() {
		String offerString = getString("key.app.offer");
		if (offerString != null) {
			try {
				return new JioOfferObject(new JSONObject(offerString));
			} catch (JSONException e) {
				// A malformed offer is printed and treated as no offer.
				e.printStackTrace();
			}
		}
		return null;
	}

	public boolean isOsSupported() {
		String appOS = getString("appOSName");
		if (appOS == null) {
			logger.debug("JioAppObject", "isSupported() we don't know the OS name - so no");
			return false;
		} else {
			// The OS name is matched ignoring case.
			if (appOS.equalsIgnoreCase("android")) {
				String majorVersion = getString("majorVersion");
				if (majorVersion == null) {
					logger.debug("JioAppObject",
							"isSupported() we don't know the SDK min version (majorVersion) - so assume yes");
					return true;
				} else {
					// An unparseable majorVersion stays -1, below any SDK level, so the app counts
					// as supported.
					int majorVersionInt = -1;
					try {
						majorVersionInt = Integer.parseInt(majorVersion);
					} catch (NumberFormatException e) {
						/*
						 * ignore
						 */
					}
					if (majorVersionInt > Build.VERSION.SDK_INT) {
						return false;
					} else {
						return true;
					}
				}
			} else {
				return false;
			}
		}
	}
	
	public String getInstaller() {
		return getString("key.app.installer");
	}

	public boolean isDeleted() {
		return getBoolean("deleted", false);
	}

	/**
	 * An app this device can offer: its OS and SDK level are supported and the box has not
	 * deleted it.
	 */
	public boolean isUsable() {
		return isOsSupported() && !isDeleted();
	}

	public int getOfferStatus() {
		return getInt("key.app.offer.status", 0);
	}

	public void setOfferStatus(int offerStatus) {
		putInt("key.app.offer.status", offerStatus);
	}

	@Override
	public String toString() {
		return toJsonString();
	}

	/**
	 * compare this app with another
	 * 
	 * @param other
	 *           app to compare with
	 * @return an int indicating the comparison
	 */
	public int compareApps(JioAppObject other) {
		int comparison = 0;
		// State 8 ranks as 1 everywhere below, so it falls in the group of states below 4.
		int state = getState() == 8 ? 1 : getState();
		int sort = getSortingSeq();
		int appSort = getAppSortingSeq();
		int otherState = other.getState() == 8 ? 1 : other.getState();
		int otherSort = other.getSortingSeq();
		int otherAppSort = other.getAppSortingSeq();

		// Apps in different groups order by state, with state 8 ranked as 1. Example: states 8 and
		// 6 give 1 - 6 = -5, so the unavailable app comes first.
		if (!isSameGroup(state, otherState)) {
			comparison = state - otherState;
		} else {
			// States 6 and up (9 included, 8 ranked as 1 is not) put apps with an offer first,
			// then the lower state.
			if (state >= 6
					&& otherState >= 6) {
				comparison = (other.hasOffer() ? 1 : 0) - (this.hasOffer() ? 1 : 0); // prioritizes apps w/ offers
				if (comparison == 0) {
					comparison = state - otherState;
				}
			}

			if (comparison == 0) {
				// Both sequences at -1 order by app name, so both names must be non-null here. If
				// only one is -1 it comes first. Example: -1 against 3 gives -4.
				if (sort == -1 && otherSort == -1) {
					comparison = this.getAppName().compareTo(other.getAppName());
				} else if (sort == otherSort) {
					// An equal category sequence falls back to the per-app sequence.
					comparison = appSort - otherAppSort;
				} else {
					comparison = sort - otherSort;
				}
			}
		}

		return comparison;
	}

	private boolean isSameGroup(int state, int otherState) {
		// The groups are states below 4 and states 6 and up. Otherwise only an identical state
		// matches, so 4 and 5 each stand alone.
		return state == otherState || ((state < 4)
				&& (otherState < 4))
				|| (state >= 6
						&& otherState >= 6);
	}

	public boolean isNewerThan(JioAppObject installedApp) {
		Date me = this.getDate("updateDate");
		Date they = installedApp.getDate("updateDate");
		// True only when this app's updateDate is strictly later.
		return me.after(they);
	}
}
