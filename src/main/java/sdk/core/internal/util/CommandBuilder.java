/*
 * Turns a UBX frame into one text line for the device: two uppercase hex digits per byte after
 * "$D,", an optional checksum, then a newline.
 */
package sdk.core.internal.util;

/**
 * 生成发往设备的透传命令
 */
public class CommandBuilder {
    public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * UBX帧转为 "$D," + 十六进制 + "\n"
     *
     * @param frame       UBX帧, 每个元素一个字节
     * @param hasChecksum 帧末尾是否已有校验和; false 时追加 CK_A, CK_B
     */
    public static String build(int[] frame, boolean hasChecksum) {
        StringBuilder builder = new StringBuilder("$D,");
        int ckA = 0, ckB = 0;
        // Example: frame {0xB5, 0x62, 0x01, 0x02} skips its first two bytes, giving ckA 1 then 3
        // and ckB 1 then 4, so the result is "$D,B56201020304\n".
        for (int i = 0; i < frame.length; i++) {
            appendHex(builder, frame[i]);
            // 8位Fletcher校验, 不含两个同步字节
            if (i >= 2) {
                ckA = (ckA + frame[i]) & 0xff;
                ckB = (ckB + ckA) & 0xff;
            }
        }
        if (!hasChecksum) {
            appendHex(builder, ckA);
            appendHex(builder, ckB);
        }
        return builder.append('\n').toString();
    }

    private static void appendHex(StringBuilder builder, int b) {
        builder.append(HEX_DIGITS[b >> 4 & 0xf]).append(HEX_DIGITS[b & 0xf]);
    }
}
