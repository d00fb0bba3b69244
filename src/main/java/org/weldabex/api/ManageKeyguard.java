/*
 * Keeps the system KeyguardManager in a static field set by initialize; each call replaces the
 * service held before it.
 */
package org.weldabex.api;

import android.app.KeyguardManager;
import android.content.Context;

public class ManageKeyguard {
    private static KeyguardManager sKeyguardManager;

    public static synchronized void initialize(Context context) {
        sKeyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
    }
}
