/* Stand-in for the native VoIP engine (SIP signalling, RTP media, video), which cannot be had here. */
package org.weldabex.core;

public enum RegistrationState {
	RegistrationSuccess, RegistrationFailed, RegistrationCleared
}
