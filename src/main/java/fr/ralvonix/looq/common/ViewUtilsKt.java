package fr.ralvonix.looq.common;

import kotlin.jvm.internal.Intrinsics;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class ViewUtilsKt {
	public static final int dpToPx(int dp) {
		Resources resources = Resources.getSystem();
		Intrinsics.checkExpressionValueIsNotNull(resources, "Resources.getSystem()");

		return (int)(dp * resources.getDisplayMetrics().density);
	}

	public static final float dpToPx(float dp) {
		Resources resources = Resources.getSystem();
		Intrinsics.checkExpressionValueIsNotNull(resources, "Resources.getSystem()");

		return dp * resources.getDisplayMetrics().density;
	}

	public static final View inflate(ViewGroup viewGroup, int resource, boolean attachToRoot) {
		Intrinsics.checkParameterIsNotNull(viewGroup, "$receiver");

		View view = LayoutInflater.from(viewGroup.getContext())
				.inflate(resource, viewGroup, attachToRoot);

		Intrinsics.checkExpressionValueIsNotNull(view, "LayoutInflater.from(cont\u2026tRes, this, attachToRoot)");
		return view;
	}
}
