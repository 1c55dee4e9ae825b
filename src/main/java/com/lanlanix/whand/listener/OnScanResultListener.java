/*
 * Receives each scanned BLE device with its signal strength and raw advertisement bytes, or a
 * failure code.
 */
package com.lanlanix.whand.listener;

import android.bluetooth.BluetoothDevice;

/**
 * 扫描结果回调
 */
public interface OnScanResultListener {
    void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord);

    /**
     * @param code 1000 + 扫描失败的错误码
     */
    void onError(int code, String msg);
}
