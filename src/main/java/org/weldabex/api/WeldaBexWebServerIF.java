/*
 * Posts group chat messages as a URL-encoded form to an HTTP endpoint built from
 * domain_preference. The form sends the sender from username_preference and the message's type,
 * date, key and content. One shared instance keeps the default preferences and reads them again on
 * every send, so changed settings apply to the next message. Every failure collapses into the
 * single return value -1.
 */
package org.weldabex.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.weldabex.Log;

/** Client of the group chat web server, found at the host and port in domain_preference. */
public class WeldaBexWebServerIF {
    private static WeldaBexWebServerIF instance;
    private final SharedPreferences mPref;

    private WeldaBexWebServerIF(Context context) {
        mPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static synchronized WeldaBexWebServerIF getInstance(Context context) {
        if (instance == null) {
            instance = new WeldaBexWebServerIF(context);
        }
        return instance;
    }

    /** Posts a group message; returns the server's error code (0 for success), or -1 when it can't be reached. */
    public int fGroupChat_SendMessage(String groupID, ChatMessage msg) {
        try {
            // Every value is URL-encoded and a null becomes empty: a groupID of "a b" is sent as
            // group_id=a+b, and a missing username as from= with nothing after it.
            String body = "group_id=" + encode(groupID) + "&from=" + encode(mPref.getString("username_preference", null))
                    + "&type=" + encode(msg.msgType) + "&date=" + encode(msg.sentDate)
                    + "&unique_key=" + encode(msg.uniqueKey) + "&content=" + encode(msg.messageContent);
            URL url = new URL("http://" + mPref.getString("domain_preference", "") + "/groupchat/send");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Connecting and reading each give up after 10000 ms; the timeout surfaces as an
            // IOException and ends in -1.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // Enabling output makes HttpURLConnection send the request as a POST.
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
            // An HTTP error status makes getInputStream throw an IOException, so the result is -1.
            try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                // Only the first reply line counts. An empty reply or a non-number throws a
                // RuntimeException, which is also caught and gives -1.
                return Integer.parseInt(in.readLine().trim());
            }
        } catch (IOException | RuntimeException e) {
            Log.e("fGroupChat_SendMessage failed: ", e);
            return -1;
        }
    }

    private static String encode(String value) throws IOException {
        // UTF-8 is always supported, so the encoder does not actually raise the declared
        // IOException.
        return value == null ? "" : URLEncoder.encode(value, "UTF-8");
    }
}
