/*
 * Scans for BLE devices through the adapter's older startLeScan API, restricted to one service
 * UUID, and forwards only devices named with a "WHand" or "Tv" prefix to the inherited
 * resultListener.
 */
package do_.do_.do_.ble;

import android.bluetooth.BluetoothAdapter;

import java.util.UUID;

public class LegacyScanner extends BaseScanner {


    public BluetoothAdapter.LeScanCallback callback = (device, rssi, scanRecord) -> {
        // Unnamed devices are dropped first, so the prefix checks never call startsWith on null.
        if (device.getName() == null) {
            return;
        }
        if (!device.getName().startsWith("WHand")&&!device.getName().startsWith("Tv")) return;
        resultListener.onLeScan(device,rssi,scanRecord);
    };

    @Override
    public void startScan() {
        adapter.startLeScan(new UUID[]{UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")},callback);
    }

    @Override
    public void stopScan() {
        adapter.stopLeScan(callback);
    }

}
