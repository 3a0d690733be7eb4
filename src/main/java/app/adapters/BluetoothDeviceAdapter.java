/*
 * Backs a list of Bluetooth devices, each row showing a name and an address. Rows reuse a
 * ViewHolder stored in the row's tag. The name appears with "--Select for pairing" appended only
 * when it is readable and non-empty. Otherwise the row shows the unknown_device string. On Android
 * 12 and later, that fallback also applies whenever BLUETOOTH_CONNECT isn't granted.
 */
package app.adapters;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torvovo.accurelief.R;

import compat.PermissionHelper;

import java.util.ArrayList;

public class BluetoothDeviceAdapter extends BaseAdapter {

    private Context context;
    /**
     * Holds BluetoothDevice objects in insertion order; addDevice keeps out null entries and
     * duplicates.
     */
    public ArrayList devices;
    private LayoutInflater inflater;
    /**
     * Reassigned on every getView call, so it refers only to the row being bound at the moment.
     */
    private ViewHolder holder;

    static class ViewHolder{
        TextView deviceAddress;
        TextView deviceName;
    }

    public BluetoothDeviceAdapter(Context context){
        this.context = context;
        devices = new ArrayList<>();
    }

    public void addDevice(BluetoothDevice device){
        // contains() compares with equals(), so adding the same device twice leaves one row.
        if (!this.devices.contains(device) && (device != null)){
            this.devices.add(device);
        }
    }


    /**
     * Neither this nor addDevice calls notifyDataSetChanged, so the caller has to do it for the
     * list to redraw.
     */
    public void clear(){
        devices.clear();
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null){
            convertView = inflater.inflate(R.layout.listitem_device, null);
            holder = new ViewHolder();
            holder.deviceAddress = convertView.findViewById(R.id.device_address);
            holder.deviceName = convertView.findViewById(R.id.device_name);
            // Saving the holder in the tag lets a recycled row skip the findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Without BLUETOOTH_CONNECT, getName() is never called; the row shows the unknown_device
        // string and the address.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // Android 12
            if (PermissionHelper.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                holder.deviceName.setText(R.string.unknown_device);
                holder.deviceAddress.setText(((BluetoothDevice) devices.get(position)).getAddress());
                return convertView;
            }
        }
        // A name is used only when the address is non-null and the name is non-empty; for example,
        // "Pad" shows "Pad--Select for pairing", while "" falls back to unknown_device.
        if ((((BluetoothDevice) devices.get(position)).getAddress() != null) &&
                (((BluetoothDevice) devices.get(position)).getName() != null) && (((BluetoothDevice) devices.get(position)).getName().length() > 0)){
                holder.deviceName.setText(((BluetoothDevice) devices.get(position)).getName() + "--Select for pairing");
                holder.deviceAddress.setText(((BluetoothDevice) devices.get(position)).getAddress());
        } else {
            holder.deviceName.setText(R.string.unknown_device);
            holder.deviceAddress.setText(((BluetoothDevice) devices.get(position)).getAddress());
        }

        return convertView;
    }
}
