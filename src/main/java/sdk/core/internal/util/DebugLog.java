/*
 * Logs msg as a warning tagged "whand", only when enabled is set and msg is non-empty.
 */
package sdk.core.internal.util;

import android.text.TextUtils;
import android.util.Log;

/**
 * 调试日志
 */
public class DebugLog {
    public static boolean enabled;

    public static void log(String msg) {
        if (enabled && !TextUtils.isEmpty(msg)) Log.w("whand", msg);
    }
}
