package com.lanlanix.whand;

/**
 * SDK全局配置
 */
public class Options {
    /**
     * NTRIP连接失败时的重试次数
     */
    public static int retryTimes = 3;
}
