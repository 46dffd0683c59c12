package com.zenlerio.jio.jiocore.objects;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcel factory for JioPeerDevice, using its package-private Parcel constructor. newArray returns
 * a correctly typed array.
 */
final class JioPeerDeviceCreator implements Parcelable.Creator {

    @Override
    public Object createFromParcel(Parcel source) {
        return readPeerDevice(source);
    }

    @Override
    public Object[] newArray(int size) {
        return newPeerDeviceArray(size);
    }

    public JioPeerDevice readPeerDevice(Parcel source) {
        return new JioPeerDevice(source);
    }

    public JioPeerDevice[] newPeerDeviceArray(int size) {
        return new JioPeerDevice[size];
    }
}
