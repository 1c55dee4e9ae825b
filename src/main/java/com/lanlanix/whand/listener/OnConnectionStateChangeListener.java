package com.lanlanix.whand.listener;

/**
 * 蓝牙连接状态回调
 */
public interface OnConnectionStateChangeListener {
    /**
     * @param newState BluetoothProfile.STATE_CONNECTED 或 BluetoothProfile.STATE_DISCONNECTED 等
     */
    void onConnectionStateChange(int newState);
}
