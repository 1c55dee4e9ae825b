/*
 * Declares what a caller can do with a connected handheld: register the data and Bluetooth-state
 * listeners, set or restart the NTRIP correction link and its account, send name, laser,
 * elevation-mask and interval settings, and disconnect.
 */
package com.lanlanix.whand.device;

import com.lanlanix.whand.listener.OnConnectListener;
import com.lanlanix.whand.listener.OnConnectionStateChangeListener;

/**
 * 设备接口
 */
public interface IDevice {
    void setOnConnectListener(OnConnectListener listener);

    void setOnConnectionStateChangeListener(OnConnectionStateChangeListener listener);

    /**
     * 重新连接NTRIP
     */
    void reStartSocket();

    void setNtripConfig(String server, int port, String mount, String userId, String pwd);

    void getAccount();

    void setAccount(String userId, String pwd);

    void sendBluetoothName(String name);

    void showLaser(boolean show);

    /**
     * 卫星截止高度角
     */
    void setAngle(int angle);

    /**
     * 定位间隔 单位 ms
     */
    void setInterval(int interval);

    void disconnect();
}
