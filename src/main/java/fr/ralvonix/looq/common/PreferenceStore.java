/*
 * Provides one lazily opened, private SharedPreferences file named "looq_shared_preferences" for
 * the whole process. Any later context passed in is ignored once it is open.
 */
package fr.ralvonix.looq.common;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.SharedPreferences;

public final class PreferenceStore {
	// Opened once, then shared by every caller
	public final SharedPreferences getPreferences(Context context) {
		Intrinsics.checkParameterIsNotNull(context, "context");
		SharedPreferences result = prefs;
		if (result == null) {
			// The second null check under the lock makes two threads that race past the first
			// check open the file once. The volatile field publishes the stored reference to other
			// threads.
			synchronized (this) {
				result = prefs;
				if (result == null) {
					result = instance.openPrefs(context);
					prefs = result;
				}
			}
		}
		return result;
	}

	private final SharedPreferences openPrefs(Context context) {
		return context.getSharedPreferences("looq_shared_preferences", Context.MODE_PRIVATE);
	}

	private PreferenceStore() {
	}

	public static final PreferenceStore instance = new PreferenceStore();
	private static volatile SharedPreferences prefs;
}
