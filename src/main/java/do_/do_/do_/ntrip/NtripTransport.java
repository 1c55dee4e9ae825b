package do_.do_.do_.ntrip;

/**
 * 差分数据通道
 */
public interface NtripTransport {
}
