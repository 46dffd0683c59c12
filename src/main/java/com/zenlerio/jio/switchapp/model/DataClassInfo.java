/*
 * Holds the transfer progress for one category of data. It stores a label and type code, flags for
 * support, permission, selection and a light mode, and running counts of items and bytes sent
 * against totals. Instances move between components through the Parcelable path, where
 * writeToParcel and the Parcel constructor must read and write fields in the same order, and also
 * through Java serialization. toJSONObject exports the type, the label, the totals and the sent
 * counts for reporting.
 */
package com.zenlerio.jio.switchapp.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.switchapp.utils.DeviceInfoEncoder;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class DataClassInfo
  implements Parcelable, Serializable
{
  public static final Parcelable.Creator<DataClassInfo> CREATOR = new DataClassInfoCreator();
  private static final Logger LOG = Logger.getInstance();
  private long bytesSent;
  private long bytesTotal;
  private boolean done;
  private boolean light;
  private String mLabel;
  private int mType;
  private boolean permitted;
  private int itemsSent;
  private int itemsTotal;
  private boolean selected;
  private String status;
  private boolean supported;
  
  public DataClassInfo(String label, int type, boolean supported, boolean light, boolean selected, boolean permitted)
  {
    this.mLabel = label;
    this.mType = type;
    this.light = light;
    this.supported = supported;
    this.selected = selected;
    this.permitted = permitted;
    this.done = false;
    this.status = null;
    this.itemsSent = 0;
    this.itemsTotal = 0;
    this.bytesSent = 0L;
    this.bytesTotal = 0L;
    // Every construction resets the shared static version and seed fields of DeviceInfoEncoder.
    // TransferLog.generateVId writes the same values, and VIdGenerator advances version as it
    // appends fields.
    DeviceInfoEncoder.version = 7;
    DeviceInfoEncoder.seed = 42;
  }
  
  @Override
  public int describeContents()
  {
    return 0;
  }
  
  public long getBytesSent()
  {
    return this.bytesSent;
  }
  
  public long getBytesTotal()
  {
    return this.bytesTotal;
  }
  
  public String getLabel()
  {
    return this.mLabel;
  }
  
  public int getItemsSent()
  {
    return this.itemsSent;
  }
  
  public int getItemsTotal()
  {
    return this.itemsTotal;
  }
  
  public int getType()
  {
    return this.mType;
  }
  
  public boolean isDone()
  {
    // A category is done when it was flagged explicitly or when every counted item is sent. For
    // example, 5 of 5 gives true, while 0 of 0 gives false unless setDone(true) was called, so an
    // empty category never counts as finished from its counts alone.
    return this.done || this.itemsSent == this.itemsTotal && this.itemsTotal != 0;
  }
  
  public boolean isLight()
  {
    return this.light;
  }
  
  public boolean isPermitted()
  {
    return this.permitted;
  }
  
  public boolean isSelected()
  {
    return this.selected;
  }
  
  public boolean isSupported()
  {
    return this.supported;
  }
  
  public void setBytesSent(long bytesSent)
  {
    this.bytesSent = bytesSent;
  }
  
  public void setBytesTotal(long bytesTotal)
  {
    this.bytesTotal = bytesTotal;
  }
  
  public void setDone(boolean done)
  {
    this.done = done;
  }
  
  public void setItemsSent(int itemsSent)
  {
    this.itemsSent = itemsSent;
  }
  
  public void setItemsTotal(int itemsTotal)
  {
    this.itemsTotal = itemsTotal;
  }
  
  public void setPermitted(boolean permitted)
  {
    this.permitted = permitted;
  }
  
  public void setSelected(boolean selected)
  {
    this.selected = selected;
  }
  
  public void setStatus(String status)
  {
    this.status = status;
  }
  
  public void setSupported(boolean supported)
  {
    this.supported = supported;
  }
  
  @Override
  public String toString()
  {
    return "[" + this.mLabel + ", type:" + this.mType + ", items: " + this.itemsSent + "/" + this.itemsTotal + ", bytes: " + this.bytesSent + "/" + this.bytesTotal + ", supported? " + this.supported + ", permitted? " + this.permitted + ", selected? " + this.selected + ", light? " + this.light + ", status? " + this.status + "]";
  }
  
  public JSONObject toJSONObject()
  {
    JSONObject json = new JSONObject();
    // Only JSONException is caught. On failure the object is still returned, holding whatever keys
    // were put before the error.
    try
    {
      // The totals go out under data.count and data.bytes, and the sent values under their own
      // keys. Status and the boolean flags are not exported.
      json.put("class.data.type", this.mType);
      json.put("class.data.label", this.mLabel);
      json.put("data.count", this.itemsTotal);
      json.put("data.bytes", this.bytesTotal);
      json.put("data.items.sent", this.itemsSent);
      json.put("data.bytes.sent", this.bytesSent);
    }
    catch (JSONException e)
    {
      LOG.error("DataClassInfo", "toJSONObject(" + toString() + ") problem creating JSON object: " + e.toString());
    }
    return json;
  }
  
  @Override
  public void writeToParcel(Parcel parcel, int flags)
  {
    // This order is the wire format: the Parcel constructor reads the same sequence, so adding or
    // moving a field needs the same change in both places. Booleans are written as the ints 1 or
    // 0.
    parcel.writeString(this.mLabel);
    parcel.writeInt(this.itemsSent);
    parcel.writeInt(this.itemsTotal);
    parcel.writeLong(this.bytesSent);
    parcel.writeLong(this.bytesTotal);
    parcel.writeString(this.status);
    parcel.writeInt(this.mType);
    parcel.writeInt(this.supported ? 1 : 0);
    parcel.writeInt(this.permitted ? 1 : 0);
    parcel.writeInt(this.light ? 1 : 0);
    parcel.writeInt(this.selected ? 1 : 0);
    parcel.writeInt(this.done ? 1 : 0);
  }
  
  /**
   * DataClassInfoCreator uses this constructor. Any flag int other than 1 reads back as false.
   */
  DataClassInfo(Parcel parcel)
  {
    this.mLabel = parcel.readString();
    this.itemsSent = parcel.readInt();
    this.itemsTotal = parcel.readInt();
    this.bytesSent = parcel.readLong();
    this.bytesTotal = parcel.readLong();
    this.status = parcel.readString();
    this.mType = parcel.readInt();
    this.supported = parcel.readInt() == 1;
    this.permitted = parcel.readInt() == 1;
    this.light = parcel.readInt() == 1;
    this.selected = parcel.readInt() == 1;
    this.done = parcel.readInt() == 1;
  }
}
