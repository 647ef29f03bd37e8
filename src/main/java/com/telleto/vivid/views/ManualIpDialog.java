/*
 * Asks the user for a host address, an optional port and a name, and hands the result to a
 * ManualIpListener together with the device type picked in a spinner. The owner must call
 * setDevices, and normally setListener, before the dialog is shown, because onCreate fills the
 * spinner from the device list and submitHost reports through the listener. The spinner keeps
 * selectedType current; the Add button passes the typed text to submitHost, which resolves the
 * device type by name, parses an optional port after a colon and calls onAdd or onCancel. The
 * keyboard is toggled at start and hidden when either button is pressed.
 */
package com.telleto.vivid.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.NumberKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.telleto.vivid.R;
import com.telleto.vivid.devices.Device;

import java.net.Inet4Address;
import java.util.ArrayList;
import java.util.List;

public class ManualIpDialog extends AlertDialog
    {
    private final Context context;
    /**
     * Every device the owner passes in; only those whose allowsManualIp returns true are offered
     * in the spinner, but findDevice searches the whole list.
     */
    List<Device> devices;
    /**
     * Name of the device type currently chosen in the spinner; starts as the first offered type.
     */
    String selectedType;
    private ManualIpListener listener;

    /**
     * Digits, dots and colons are all the host field accepts, enough for an IPv4 address with an
     * optional port suffix.
     */
    private static final char[] allowedChars = "0123456789.:".toCharArray();

    public interface ManualIpListener
        {
        void onAdd(Device device, String deviceName, Inet4Address ipAddress, int port);
        void onCancel();
        }

    public ManualIpDialog(final Context context)
        {
        super(context);
        this.context = context;
        }

    /**
     * Returns true only after onAdd has been called; false makes the Add handler show its toast.
     * Checks run in order: empty text, unknown device type, missing listener, then parsing.
     */
    private boolean submitHost(String hostString, String friendlyName)
        {
        if (hostString == null || hostString.length() == 0)
            return false;

        String segments[] = hostString.split(":");

        // which device handles the remote IP?
        Device deviceType = findDevice(selectedType);
        if (deviceType == null)
            return false;

        // The device type's own port applies unless the text carries one after a colon.
        int port = deviceType.getPort();

        if (listener == null)
            return false;

        try
            {
            if (segments.length == 2)
                port = Integer.parseInt(segments[1]);
            else if (segments.length != 1)
                {
                listener.onCancel();
                return false;
                }

            // A failed lookup, a non-numeric port or a result that isn't IPv4 throws and is caught
            // below, which reports onCancel and returns false.
            listener.onAdd(deviceType, friendlyName, (Inet4Address)Inet4Address.getByName(segments[0]), port);
            return true;
            }
        catch (NumberFormatException nfe)
            {
            listener.onCancel();
            }
        catch (Exception ex)
            {
            listener.onCancel();
            }

        return false;
        }

    private void showKeyboard()
        {
        InputMethodManager imm = (InputMethodManager)this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the current state rather than setting it; hideKeyboard hides the
        // keyboard whatever its state.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }

    private void hideKeyboard()
        {
        InputMethodManager imm = (InputMethodManager)this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }

    Device findDevice(String serviceName)
        {
        // Case-insensitive match on the device name; the first match wins, and null means no
        // device has that name.
        for (Device device : devices)
            {
            if (device.getName().equalsIgnoreCase(serviceName))
                return device;
            }
        return null;
        }

    public void setListener(final ManualIpListener listener)
        {
        this.listener = listener;
        }

    public void setDevices(final List<Device> devices)
        {
        this.devices = devices;
        }

    @Override
    protected void onStart()
        {
        super.onStart();
        this.showKeyboard();
        }

    @Override
    protected void onCreate(Bundle savedInstanceState)
        {
        LayoutInflater inflater = LayoutInflater.from(this.context);
        final View view = inflater.inflate(R.layout.manual_ip, null);

        // fill spinner with options
        Spinner deviceType = (Spinner)view.findViewById(R.id.manual_ip_device_type);

        final List<String> types = new ArrayList<String>();
        // setDevices must have run before the dialog is created, and at least one device must
        // allow manual IP, because the first offered type becomes the initial selection.
        for (Device device : devices)
            {
            if (device.allowsManualIp())
                {
                types.add(device.getName());
                }
            }

        selectedType = types.get(0);
        deviceType.setAdapter(new ArrayAdapter<String>(this.getContext(), android.R.layout.simple_spinner_dropdown_item, types));
        deviceType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View v, final int position, final long id)
                {
                selectedType = types.get(position);
                // The help text follows the chosen type; the offered names came from the device
                // list, so the lookup finds the device each name was taken from.
                TextView help = (TextView)view.findViewById(R.id.manual_ip_help);

                help.setText(findDevice(selectedType).getManualIpHelp());
                }

            @Override
            public void onNothingSelected(final AdapterView<?> parent)
                {
                selectedType = types.get(0);
                }
            });

        final EditText hostEntry = (EditText)view.findViewById(R.id.manual_ip_entry);
        final EditText nameEntry = (EditText)view.findViewById(R.id.manual_ip_name);

        // limit format for numbers / IP address format / port
        hostEntry.setFilters(new InputFilter[]{
            new NumberKeyListener()
            {
            @Override
            protected char[] getAcceptedChars()
                {
                return allowedChars;
                }

            @Override
            public int getInputType()
                {
                return InputType.TYPE_CLASS_NUMBER;
                }
            }
        });

        // setup dialog
        this.setButton(BUTTON_POSITIVE, context.getString(R.string.manual_ip_add), new OnClickListener()
        {
        @Override
        public void onClick(final DialogInterface dialog, final int which)
            {
            // A false result from submitHost, whatever the reason, shows the same toast; the
            // keyboard and dialog are hidden either way.
            if (!submitHost(hostEntry.getText().toString(), nameEntry.getText().toString()))
                Toast.makeText(ManualIpDialog.this.context, "Host not found", Toast.LENGTH_LONG).show();

            hideKeyboard();
            hide();
            }
        });
        this.setButton(BUTTON_NEGATIVE, context.getString(R.string.manual_ip_cancel), new OnClickListener()
        {
        @Override
        public void onClick(final DialogInterface dialog, final int which)
            {
            // Cancel reports to the listener only when one has been set.
            if (listener != null)
                listener.onCancel();
            hideKeyboard();
            hide();
            }
        });

        // Buttons, title and view are all set before super.onCreate, where AlertDialog builds its
        // layout from them.
        this.setCancelable(true);
        this.setTitle(R.string.manual_ip_label);
        this.setView(view);
        super.onCreate(savedInstanceState);
        }
    }
