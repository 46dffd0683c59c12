/*
 * Rebuilds plain JioTransferObject instances from a Parcel. createFromParcel and newArray hand off
 * to typed helpers, and the protected JioTransferObject(Parcel) constructor reads the type and the
 * JSON text.
 */
package com.zenlerio.jio.jiocore.objects;

import android.os.Parcel;
import android.os.Parcelable;

final class JioTransferObjectCreator implements Parcelable.Creator {

    @Override
    public Object createFromParcel(Parcel source) {
        return readTransfer(source);
    }

    @Override
    public Object[] newArray(int size) {
        return newTransferArray(size);
    }

    public JioTransferObject readTransfer(Parcel source) {
        return new JioTransferObject(source);
    }

    public JioTransferObject[] newTransferArray(int size) {
        return new JioTransferObject[size];
    }
}
