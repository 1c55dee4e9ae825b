package com.lanlanix.whand.listener;

import com.lanlanix.whand.WHandInfo;

/**
 * 设备数据回调
 */
public interface OnConnectListener {
    /**
     * 设备蓝牙名称
     */
    void onNameChanged(String name);

    /**
     * 设备发来的NMEA语句
     */
    void onNMEAReceive(String nmea);

    /**
     * 设备信息更新
     */
    void onDeviceChanged(WHandInfo info);

    /**
     * NTRIP错误
     */
    void onError(Exception e);
}
