/*
 * A plain call record that storeNewCallLog writes to the calllogs table and that toBundle copies
 * into an Android Bundle.
 */
package org.weldabex.api;

import android.os.Bundle;

public class CallLog {
    public String startDate;
    public String direction;
    public String contact;
    public String displayName;
    public int duration;
    public int quality;
    public int status;

    public Bundle toBundle() {
        // Bundle keys equal the field names, which also match the calllogs column names.
        Bundle b = new Bundle();
        b.putString("startDate", startDate);
        b.putString("direction", direction);
        b.putString("contact", contact);
        b.putString("displayName", displayName);
        b.putInt("duration", duration);
        b.putInt("quality", quality);
        b.putInt("status", status);
        return b;
    }
}
