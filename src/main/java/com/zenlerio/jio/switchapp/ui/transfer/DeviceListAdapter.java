/*
 * Binds a list of peer devices to rows that each show a device description and a radio button. The
 * selection lives in fields of the owning NearbyDevicesFragment, not in the adapter. Each row
 * stores its view holder in its tag, and each radio button stores its row position in its tag. The
 * two row click listeners read those tags back to find the device.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;

import com.zenlerio.jio.jiocore.objects.JioPeerDevice;
import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.utils.TextFormatter;

import java.util.ArrayList;

class DeviceListAdapter extends ArrayAdapter<JioPeerDevice> {

    final NearbyDevicesFragment fragment;
    /**
     * Counted once in the constructor. Later changes to the backing list do not update it, so
     * single-device preselection follows the size at construction.
     */
    private int deviceCount;

    public DeviceListAdapter(NearbyDevicesFragment fragment, ArrayList<JioPeerDevice> devices) {

        // Resource id 0 is passed because getView inflates its own row layout.
        super(fragment.getActivity(), 0, devices);
        this.fragment = fragment;

        deviceCount = devices.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // Only freshly inflated rows get a holder and listeners. Recycled rows keep theirs and are
        // only rebound with new data below.
        if (view == null) {
            final LayoutInflater inflater = fragment.getActivity().getLayoutInflater();
            view = inflater.inflate(R.layout.advertised_device_row, parent, false);

            final DeviceRowHolder holder = new DeviceRowHolder(this);
            holder.nameView = fragment.styler.asTextView(view.findViewById(R.id.deviceName), TextFormatter.robotoRegular);
            holder.radioButton = (RadioButton) view.findViewById(R.id.radioButton);
            holder.radioButton.setOnClickListener(new DeviceRowCheckListener(this, holder));
            view.setTag(holder);
            view.setOnClickListener(new DeviceRowClickListener(this));
        }

        final JioPeerDevice device = getItem(position);
        final DeviceRowHolder holder = (DeviceRowHolder) view.getTag();
        holder.nameView.setText(device.getDescription(false));
        // Set on every bind because a recycled radio button may last have shown another position.
        holder.radioButton.setTag(position);

        if (deviceCount == 1) {
            // if there is only one device, preselect it
            fragment.selectedDevice = device;
            holder.radioButton.setChecked(true);
            fragment.selectedRadio = holder.radioButton;
            fragment.continueButton.setEnabled(true);
        } else {
            // This is an identity check, so a row counts as selected only when it holds the same
            // device object. DeviceRowCheckListener compares by UUID instead.
            final boolean selected = device == fragment.selectedDevice;
            holder.radioButton.setChecked(selected);
            if (selected) {
                fragment.selectedRadio = holder.radioButton;
            }
        }

        return view;
    }

}
