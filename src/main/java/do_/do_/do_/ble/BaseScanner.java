/*
 * Base for BLE scanners: callers assign adapter and resultListener, then call startScan and later
 * stopScan.
 */
package do_.do_.do_.ble;

import android.bluetooth.BluetoothAdapter;

import com.lanlanix.whand.listener.OnScanResultListener;

/**
 * 蓝牙扫描基类
 */
public abstract class BaseScanner {
    public BluetoothAdapter adapter;
    public OnScanResultListener resultListener;

    public abstract void startScan();

    public abstract void stopScan();
}
