/*
 * Rebuilds JioAppObject instances from a Parcel for Android's Parcelable machinery. The untyped
 * createFromParcel and newArray overrides hand off to typed helpers, and each parcel goes through
 * the JioAppObject(Parcel) constructor.
 */
package com.zenlerio.jio.jiocore.objects;

import android.os.Parcel;
import android.os.Parcelable;

final class JioAppObjectCreator implements Parcelable.Creator {

    @Override
    public Object createFromParcel(Parcel source) {
        return readApp(source);
    }

    @Override
    public Object[] newArray(int size) {
        return newAppArray(size);
    }

    public JioAppObject readApp(Parcel source) {
        return new JioAppObject(source);
    }

    public JioAppObject[] newAppArray(int size) {
        return new JioAppObject[size];
    }
}
