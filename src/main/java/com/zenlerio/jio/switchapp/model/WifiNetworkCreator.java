/*
 * Parcelable creator that rebuilds a WifiNetwork through its Parcel constructor and allocates
 * typed WifiNetwork arrays. Its untyped Creator methods therefore return WifiNetwork instances.
 */
package com.zenlerio.jio.switchapp.model;

import android.os.Parcel;
import android.os.Parcelable;

final class WifiNetworkCreator implements Parcelable.Creator {

    @Override
    public Object createFromParcel(Parcel source) {
        return createNetwork(source);
    }

    @Override
    public Object[] newArray(int size) {
        return createNetworkArray(size);
    }

    public WifiNetwork createNetwork(Parcel source) {
        return new WifiNetwork(source);
    }

    public WifiNetwork[] createNetworkArray(int size) {
        return new WifiNetwork[size];
    }

}
