/*
 * A process-wide flag held by one shared instance; WeldaBexManager reads it before turning on
 * video for a new or a current call.
 */
package org.weldabex;

public class BandwidthManager {
	private static final BandwidthManager instance = new BandwidthManager();
	private boolean userRestriction;

	public static BandwidthManager getInstance() {
		return instance;
	}

	/** While restricted, the call parameters the manager builds carry no video. */
	public void setUserRestriction(boolean limit) {
		userRestriction = limit;
	}

	public boolean isUserRestriction() {
		return userRestriction;
	}
}
