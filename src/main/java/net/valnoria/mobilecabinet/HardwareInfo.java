/*
 * Reports the device's total memory in bytes from ActivityManager, and caches it in a static field
 * after the first successful read.
 */
package net.valnoria.mobilecabinet;

import android.app.ActivityManager;
import android.content.Context;

public final class HardwareInfo {
    private static long sTotalRAM;

    public static long getTotalRAM(Context context) {
        // Zero means the value has not been read yet. If the service is unavailable, zero is
        // returned and the next call tries again.
        if (0 == sTotalRAM) {
            ActivityManager actManager =
                    (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (actManager != null) {
                ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
                actManager.getMemoryInfo(memInfo);
                sTotalRAM = memInfo.totalMem;
            }
        }
        return sTotalRAM;
    }
}
