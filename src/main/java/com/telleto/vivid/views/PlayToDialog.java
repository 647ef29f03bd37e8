/*
 * Lists media renderers from a DeviceAdapter and lets the user make one the active renderer
 * through DeviceManagerImpl, add a device by IP address, or rescan. setup must be called before
 * the dialog is shown, since onCreate and the button handlers read the adapter and manager it
 * stores. A tap or long press checks the device for an AVTransport service with actions, then
 * either activates it with a mode number or shows an unsupported message, and in both cases
 * dismisses the dialog and runs onDone. Add opens a ManualIpDialog whose result is registered with
 * the manager, and Refresh clears the list and rescans off the main thread.
 */
package com.telleto.vivid.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.telleto.vivid.MediaUtils;
import com.telleto.vivid.R;
import com.telleto.vivid.adapters.DeviceAdapter;
import com.telleto.vivid.devices.Device;
import com.telleto.vivid.devices.DeviceManagerImpl;

import java.net.Inet4Address;

import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDAServiceType;

public class PlayToDialog extends AlertDialog
    {
    /**
     * All three fields are supplied by setup; onDone may be null and is then skipped.
     */
    DeviceManagerImpl deviceManager;
    DeviceAdapter deviceAdapter;
    Runnable onDone;
    private final Context context;

    public PlayToDialog(Context context)
        {
        super(context);

        this.context = context;

        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.add_device), (DialogInterface.OnClickListener)null);
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (DialogInterface.OnClickListener)null);
        setButton(DialogInterface.BUTTON_NEUTRAL, context.getString(R.string.refresh), (DialogInterface.OnClickListener)null);

        // replace the default button handlers, so that adding and refreshing keep the dialog open
        this.setOnShowListener(new DialogInterface.OnShowListener()
            {
            @Override
            public void onShow(DialogInterface dialog)
                {
                // getButton returns these buttons only once the dialog has been shown, so the
                // handlers are attached here rather than in the constructor.
                Button addButton = getButton(DialogInterface.BUTTON_POSITIVE);
                addButton.setOnClickListener(new View.OnClickListener()
                    {
                    @Override
                    public void onClick(View v)
                        {
                        // setup handling of adding new device itself
                        final ManualIpDialog manualDialog = new ManualIpDialog(context);
                        // The nested dialog gets the manager's full device list; each confirmed
                        // entry is registered with the manager with true as the last argument,
                        // while a cancel does nothing.
                        manualDialog.setDevices(deviceManager.getDeviceList());
                        manualDialog.setListener(new ManualIpDialog.ManualIpListener()
                            {
                            @Override
                            public void onCancel()
                                {
                                }

                            @Override
                            public void onAdd(final Device type, final String deviceName, final Inet4Address ipAddress, final int port)
                                {
                                deviceManager.registerDevice(type, deviceName, ipAddress, port, true);
                                }
                            });
                        manualDialog.show();
                        }
                    });

                Button cancelButton = getButton(DialogInterface.BUTTON_NEGATIVE);
                cancelButton.setOnClickListener(new View.OnClickListener()
                    {
                    @Override
                    public void onClick(View view)
                        {
                        // Only Cancel closes the dialog from the button row; Add and Refresh leave
                        // it open.
                        cancel();
                        }
                    });

                Button refreshButton = getButton(DialogInterface.BUTTON_NEUTRAL);
                refreshButton.setOnClickListener(new View.OnClickListener()
                    {
                    @Override
                    public void onClick(View view)
                        {
                        // The adapter is emptied on the UI thread first, then refreshDevices runs
                        // on AsyncTask's background executor so the scan doesn't block the UI.
                        deviceAdapter.clear();
                        AsyncTask.execute(new Runnable()
                            {
                            @Override
                            public void run()
                                {
                                deviceManager.refreshDevices();
                                }
                            });
                        }
                    });
                }
            });
        }

    /**
     * Builds the not-supported message from a format resource with four arguments: the friendly
     * name twice, the app name, and an extra paragraph only when the name contains Xbox, otherwise
     * an empty string. Any exception while building or showing it is printed and no message
     * appears.
     */
    void showUnsupported(Context context, org.jupnp.model.meta.Device device)
        {
        try
        	{
        	String name = device.getDetails().getFriendlyName();

        	MediaUtils.showMessage(context, null, String.format(context.getResources().
                        getString(R.string.message_playto_not_supported), 
                        name, name, context.getString(R.string.app_name),
                        (name.contains("Xbox") ? "\n\n"+context.getString(R.string.message_xbox_mce_mode) : "")));
        	}
        catch (Exception ex)
        	{
        	ex.printStackTrace();
        	}
        }

    public void setup(final DeviceAdapter adapter, final DeviceManagerImpl manager, final Runnable onDone)
        {
        deviceAdapter = adapter;
        deviceManager = manager;
        this.onDone = onDone;
        }

    @Override
    protected void onCreate(Bundle savedInstanceState)
        {
        LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.playto_view, null);

        // From API level O_MR1 on, the title is just the renderer string; on older releases the
        // current Wi-Fi SSID is appended in square brackets.
        setTitle(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1
                ? context.getString(R.string.renderer) 
                : context.getString(R.string.renderer) + " [" + MediaUtils.getWifiSsid(context) + "]");

        // select active device if player is already active
        org.jupnp.model.meta.Device activeDevice = deviceManager.getActiveRenderer();

        ListView list = (ListView)view.findViewById(R.id.deviceList);
        list.setAdapter(deviceAdapter);
        // With no active renderer the selection is -1; otherwise the list moves to the active
        // device's position in the adapter.
        list.setSelection(activeDevice == null ? -1 : deviceAdapter.getPosition(activeDevice));

        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
            {
            @Override
            public boolean onItemLongClick(AdapterView<?> av, View view, int index, long l)
                {
                org.jupnp.model.meta.Device device = deviceAdapter.getItem(index);

                // test for controller support
                Service avTransportService = device.findService(new UDAServiceType("AVTransport"));

                // A device without an AVTransport service, or whose service has no actions, is
                // reported as unsupported instead of being activated.
                if (avTransportService == null || !avTransportService.hasActions())
                    {
                    showUnsupported(context, device);
                    }
                else
                    {
                    // A long press activates with mode 1 when isSelectedDevice reports the device
                    // as selected, else 0; a plain tap always uses 2.
                    deviceManager.setActiveRenderer(device, deviceManager.isSelectedDevice(device) ? 1 : 0);
                    }

                // The dialog closes and onDone runs whether the device was activated or rejected.
                PlayToDialog.this.dismiss();

                if (onDone != null)
                    onDone.run();

                // Returning false leaves the long press unconsumed.
                return false;
                }
            });

        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
            @Override
            public void onItemClick(AdapterView<?> av, View view, int index, long l)
                {
                org.jupnp.model.meta.Device device = deviceAdapter.getItem(index);

                // test for controller support
                Service avTransportService = device.findService(new UDAServiceType("AVTransport"));

                if (null == avTransportService || !avTransportService.hasActions())
                    {
                    showUnsupported(context, device);
                    }
                else
                    {
                    deviceManager.setActiveRenderer(device, 2);
                    }

                PlayToDialog.this.dismiss();

                if (onDone != null)
                    onDone.run();
                }
            });

        // show the 'adddevice' area
        view.findViewById(R.id.addDevice).setVisibility(View.VISIBLE);

        // The inflated view is set before super.onCreate so AlertDialog installs it along with the
        // list and the add-device area.
        this.setView(view);
        super.onCreate(savedInstanceState);
        }
    }
