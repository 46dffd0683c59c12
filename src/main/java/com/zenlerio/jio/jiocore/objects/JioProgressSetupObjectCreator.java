/*
 * Rebuilds JioProgressSetupObject instances from a Parcel. createFromParcel and newArray hand off
 * to typed helpers, and the protected JioProgressSetupObject(Parcel) constructor restores the type
 * and JSON through JioTransferObject.
 */
package com.zenlerio.jio.jiocore.objects;

import android.os.Parcel;
import android.os.Parcelable;

final class JioProgressSetupObjectCreator implements Parcelable.Creator {

    @Override
    public Object createFromParcel(Parcel source) {
        return readProgressSetup(source);
    }

    @Override
    public Object[] newArray(int size) {
        return newProgressSetupArray(size);
    }

    public JioProgressSetupObject readProgressSetup(Parcel source) { return new JioProgressSetupObject(source); }

    public JioProgressSetupObject[] newProgressSetupArray(int size) {
        return new JioProgressSetupObject[size];
    }
}
