package com.zenlerio.jio.jiocore.managers;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class JioAppManager$AppDescription implements Parcelable, Serializable, Comparable{
	
	String appName;
	String packageName;
	String filePath;
	CharSequence description;
	int targetSdk;
	String icon;
	String installer;
	final JioAppManager manager;
	
	public String getAppName() {
		return appName;
	}
	public String getIcon() {
		return icon;
	}
	public String getFilePath() {
		return filePath;
	}
	
	public JioAppManager$AppDescription(JioAppManager manager, PackageManager pm, ApplicationInfo packageInfo) {
		this.manager = manager;
		appName = packageInfo.loadLabel(pm).toString();
		packageName = packageInfo.packageName;
		icon = manager.encodeIcon(packageInfo.loadIcon(pm));
		installer = pm.getInstallerPackageName(packageInfo.packageName);
		filePath = packageInfo.sourceDir;
		description = packageInfo.loadDescription(pm);
		targetSdk = packageInfo.targetSdkVersion;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public String toString() {
		return "[" + appName + "," + packageName + "," + filePath + ", minSDK:" + targetSdk + ", icon:" + (icon != null) + "]";
	}
	
	public int compareByPackage(JioAppManager$AppDescription another) {
		return packageName.compareTo(another.packageName);
	}
	
	@Override
	public int compareTo(Object another) {
		return  compareByPackage((JioAppManager$AppDescription) another);
	}
	

}
