/*
 * Receives either one text item of data or an exception.
 */
package com.lanlanix.whand.listener;

/**
 * 数据回调: GATT会话收到的整行JSON, 或NTRIP差分数据(十六进制)
 */
public interface OnDataChangeListener {
    void onDataChange(String data);

    void onError(Exception e);
}
