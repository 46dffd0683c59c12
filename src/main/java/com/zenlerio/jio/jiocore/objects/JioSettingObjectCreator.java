/*
 * Rebuilds JioSettingObject instances from a Parcel. createFromParcel and newArray hand off to
 * typed helpers, and the protected JioSettingObject(Parcel) constructor restores the type and
 * JSON.
 */
package com.zenlerio.jio.jiocore.objects;

import android.os.Parcel;
import android.os.Parcelable;

final class JioSettingObjectCreator implements Parcelable.Creator {

    @Override
    public Object createFromParcel(Parcel source) {
        return readSetting(source);
    }

    @Override
    public Object[] newArray(int size) {
        return newSettingArray(size);
    }

    public JioSettingObject readSetting(Parcel source) {
        return new JioSettingObject(source);
    }

    public JioSettingObject[] newSettingArray(int size) {
        return new JioSettingObject[size];
    }
}
