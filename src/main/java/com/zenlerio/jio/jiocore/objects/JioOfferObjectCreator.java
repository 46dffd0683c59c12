/*
 * Rebuilds JioOfferObject instances from a Parcel for Android's Parcelable machinery. The untyped
 * createFromParcel and newArray overrides hand off to typed helpers, and each parcel goes through
 * the JioOfferObject(Parcel) constructor.
 */
package com.zenlerio.jio.jiocore.objects;

import android.os.Parcel;
import android.os.Parcelable;

final class JioOfferObjectCreator implements Parcelable.Creator {

    @Override
    public Object createFromParcel(Parcel source) {
        return readOffer(source);
    }

    @Override
    public Object[] newArray(int size) {
        return newOfferArray(size);
    }

    public JioOfferObject readOffer(Parcel source) {
        return new JioOfferObject(source);
    }

    public JioOfferObject[] newOfferArray(int size) {
        return new JioOfferObject[size];
    }
}
