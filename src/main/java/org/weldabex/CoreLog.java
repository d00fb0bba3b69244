/*
 * Logcat helpers that join all their arguments into a single message.
 */
package org.weldabex;

/** The SDK's logger: joins its arguments into one line under the WeldaBex tag. */
public class CoreLog {
	private static final String TAG = "WeldaBex";

	public static void e(Object... objects) {
		android.util.Log.e(TAG, join(objects));
	}

	public static void i(Object... objects) {
		android.util.Log.i(TAG, join(objects));
	}

	private static String join(Object... objects) {
		StringBuilder sb = new StringBuilder();
		for (Object o : objects) {
			// No separator is added and a null prints as "null": e("id=", 5) logs "id=5".
			sb.append(o);
		}
		return sb.toString();
	}
}
