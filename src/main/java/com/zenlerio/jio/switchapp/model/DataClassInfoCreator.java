/*
 * Rebuilds DataClassInfo objects from a Parcel through its package-private Parcel constructor and
 * supplies typed arrays; the raw Creator methods delegate to the typed ones.
 */
package com.zenlerio.jio.switchapp.model;

import android.os.Parcel;
import android.os.Parcelable;

final class DataClassInfoCreator
  implements Parcelable.Creator
{
  @Override
  public Object createFromParcel(Parcel parcel)
  {
    return readInfo(parcel);
  }
  
  public DataClassInfo readInfo(Parcel parcel)
  {
    return new DataClassInfo(parcel);
  }
  
  @Override
  public Object[] newArray(int size)
  {
    return newInfoArray(size);
  }
  
  public DataClassInfo[] newInfoArray(int size)
  {
    return new DataClassInfo[size];
  }
}
