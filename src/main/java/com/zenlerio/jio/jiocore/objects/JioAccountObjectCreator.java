/*
 * Rebuilds JioAccountObject instances from a Parcel for Android's Parcelable machinery. The
 * untyped createFromParcel and newArray overrides hand off to typed helpers, and each parcel goes
 * through the JioAccountObject(Parcel) constructor.
 */
package com.zenlerio.jio.jiocore.objects;

import android.os.Parcel;
import android.os.Parcelable;

final class JioAccountObjectCreator implements Parcelable.Creator {

    @Override
    public Object createFromParcel(Parcel source) {
        return readAccount(source);
    }

    @Override
    public Object[] newArray(int size) {
        return newAccountArray(size);
    }

    public JioAccountObject readAccount(Parcel source) {
        return new JioAccountObject(source);
    }

    public JioAccountObject[] newAccountArray(int size) {
        return new JioAccountObject[size];
    }
}
