/*
 * One static lock is shared by the whole process, and the synchronized methods keep acquire and
 * release from overlapping.
 */
package org.weldabex.api;

import android.content.Context;
import android.os.PowerManager;

/** The full wake lock held while a call screen is up. */
public class ManageWakeLock {
    private static PowerManager.WakeLock sFullLock;

    public static synchronized void acquireFull(Context context) {
        // An acquire while the lock is held is ignored, so one releaseFull balances any number of
        // acquires.
        if (sFullLock != null && sFullLock.isHeld()) {
            return;
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        sFullLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "WeldaBex:call");
        sFullLock.acquire();
    }

    public static synchronized void releaseFull() {
        // Does nothing before acquireFull has run or once the lock is already released.
        if (sFullLock != null && sFullLock.isHeld()) {
            sFullLock.release();
        }
    }
}
