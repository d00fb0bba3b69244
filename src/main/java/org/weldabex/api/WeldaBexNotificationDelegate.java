/*
 * Callbacks for registration changes and for server notices about buddies, the active app type and
 * moments, each with the uid, name or text the notice carries.
 */
package org.weldabex.api;

import org.weldabex.core.RegistrationState;

/** Implemented by the app: registration and server notices. */
public interface WeldaBexNotificationDelegate {
    void registrationStateUpdate(RegistrationState state, String message);
    void getBuddyListIncreaseNotification(String uid, String displayName);
    void getBuddyListDecreaseNotification(String uid, String displayName);
    void getActiveAppTypeChangeNotification(String appType);
    void getMomentRelateNotificaiton(String uid, String info);
}
