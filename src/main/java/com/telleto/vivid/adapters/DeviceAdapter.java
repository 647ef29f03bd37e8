/*
 * ArrayAdapter supplies and recycles each row, and getView then fills in the icon, the display
 * name, the optional description and the activated state. The active renderer is read on every
 * getView call, so the highlight moves only when the list redraws.
 */
package com.telleto.vivid.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telleto.vivid.MediaUtils;
import com.telleto.vivid.R;
import com.telleto.vivid.devices.DeviceManagerImpl;

import org.jupnp.model.meta.Device;

/**
 * Lists UPnP devices, one row each with the device's icon and name. bindView fills the row's
 * description; with a device manager set, the active renderer's row is shown activated.
 */
public class DeviceAdapter extends ArrayAdapter<Device> {

    private final String iconId;
    private DeviceManagerImpl deviceManager;

    /**
     * iconId names the icon shown while a device's own icon loads, or in its place.
     */
    public DeviceAdapter(Context context, int resource, String iconId) {
        // R.id.text tells ArrayAdapter which TextView gets each item's toString(); getView then
        // replaces that text with the display name.
        super(context, resource, R.id.text);
        this.iconId = iconId;
    }

    public void setDeviceManager(DeviceManagerImpl deviceManager) {
        this.deviceManager = deviceManager;
    }

    /**
     * Does nothing in this class; a subclass can use it to fill the description view.
     */
    public void bindView(Device device, TextView text) {
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        Device device = getItem(position);

        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        // The icon view is optional, so a row layout without R.id.icon skips icon loading.
        if (icon != null)
            MediaUtils.loadDeviceIcon(getContext(), device, icon, iconId);

        TextView title = (TextView) view.findViewById(R.id.text);
        title.setText(MediaUtils.getDisplayName(device));

        TextView description = (TextView) view.findViewById(R.id.description);
        if (description != null)
            bindView(device, description);

        // Set on every call because rows are recycled. The comparison is by identity, so only the
        // very Device instance the manager returns is highlighted, and without a manager no row
        // is.
        view.setActivated(deviceManager != null && device == deviceManager.getActiveRenderer());
        return view;
    }
}
