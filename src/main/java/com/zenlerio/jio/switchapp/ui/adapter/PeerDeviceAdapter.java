/*
 * Lists peer devices, one row each with a name and a radio button, and keeps the chosen device and
 * its button in package-visible fields that both click listeners read and write. getView inflates
 * a row once, attaching a DeviceViewHolder and the row and button listeners, then rebinds the name
 * and position tag on every call. The Context passed in must implement OnDeviceSelectedListener,
 * which receives each selection.
 */
package com.zenlerio.jio.switchapp.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zenlerio.jio.jiocore.objects.JioPeerDevice;
import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.switchapp.R;

import java.util.ArrayList;

public class PeerDeviceAdapter extends ArrayAdapter<JioPeerDevice> {
	static final Logger log = Logger.getInstance();
	OnDeviceSelectedListener listener;
	private int deviceCount;
	JioPeerDevice selectedDevice;
	RadioButton selectedButton;


	public PeerDeviceAdapter(Context context, ArrayList<JioPeerDevice> dataSet) {
		super(context, 0, dataSet);
		// The count is taken once from the initial list, so auto-selection depends only on the
		// starting size, not on later list changes.
		deviceCount = dataSet.size();
		listener = (OnDeviceSelectedListener) context;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(R.layout.advertised_device_row, parent, false);
			DeviceViewHolder viewHolder = new DeviceViewHolder(this);
			viewHolder.nameView = (TextView) convertView.findViewById(R.id.deviceName);
			viewHolder.radioButton = (RadioButton) convertView.findViewById(R.id.radioButton);
			viewHolder.radioButton.setOnClickListener(new DeviceRadioClickListener(this,viewHolder)); 
			convertView.setTag(viewHolder);
			convertView.setOnClickListener(new DeviceRowClickListener(this));

		}
		JioPeerDevice item = getItem(position);
		log.debug("DeviceListAdapter", "getView["+position+"]: device="+item);

		log.error("DeviceListAdapter", "getView["+position+"]: device="+item.getDescription(false));
		DeviceViewHolder viewHolder = (DeviceViewHolder) convertView.getTag();
		viewHolder.nameView.setText(item.getDescription(false));

		viewHolder.radioButton.setTag(position);
		// A single device is selected automatically
		if (deviceCount ==1) {
			// With exactly one device, every bind checks its button and notifies the listener
			// again, so the callback can fire on each redraw.
			viewHolder.radioButton.setChecked(true);
			selectedButton = viewHolder.radioButton;
			selectedDevice = item;
			listener.onDeviceSelected(selectedDevice); 
		}

		return convertView;
	}	


}
