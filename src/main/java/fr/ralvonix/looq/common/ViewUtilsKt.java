package fr.ralvonix.looq.common;

import a.d.b.i;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class ViewUtilsKt {
	public static final int dpToPx(int dp) {
		Resources resources = Resources.getSystem();
		i.a(resources, "Resources.getSystem()");

		return (int)(dp * resources.getDisplayMetrics().density);
	}

	public static final float dpToPx(float dp) {
		Resources resources = Resources.getSystem();
		i.a(resources, "Resources.getSystem()");

		return dp * resources.getDisplayMetrics().density;
	}

	public static final View inflate2(ViewGroup viewGroup, int resource, boolean attachToRoot) {
		i.b(viewGroup, "$receiver");

		View view = LayoutInflater.from(viewGroup.getContext())
				.inflate(resource, viewGroup, attachToRoot);

		i.a(view, "LayoutInflater.from(cont\u2026tRes, this, attachToRoot)");
		return view;
	}
}
