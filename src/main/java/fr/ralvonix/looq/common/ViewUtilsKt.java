/*
 * Converts dp to pixels using the system display density, and inflates layouts with a parent's
 * context.
 */
package fr.ralvonix.looq.common;

import kotlin.jvm.internal.Intrinsics;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class ViewUtilsKt {
	/**
	 * The cast truncates toward zero. At density 2.75, 10 dp gives 27.5, which becomes 27 px.
	 */
	public static final int dpToPx(int dp) {
		return (int)(dp * Resources.getSystem().getDisplayMetrics().density);
	}

	public static final float dpToPx(float dp) {
		return dp * Resources.getSystem().getDisplayMetrics().density;
	}

	/**
	 * Uses the parent's context, so the parent's theme applies.
	 */
	public static final View inflate(ViewGroup viewGroup, int resource, boolean attachToRoot) {
		Intrinsics.checkParameterIsNotNull(viewGroup, "viewGroup");

		return LayoutInflater.from(viewGroup.getContext())
				.inflate(resource, viewGroup, attachToRoot);
	}
}
