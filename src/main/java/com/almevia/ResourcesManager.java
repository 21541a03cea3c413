/*
 * Looks up resources by name rather than by a compiled R constant. Both public methods resolve the
 * name against this app's own package, then either fetch the matching view from an Activity or
 * return the raw resource id.
 */
package com.almevia;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public class ResourcesManager {

	/* 根据id名取出activity中的View */
	public static View getViewTypeId(Activity activity, String name) {
		return activity.findViewById(getResourcesIdentifier(activity, name, "id"));
	}

	/* 根据raw资源名id */
	public static int getRawId(Context context, String name) {
		return getResourcesIdentifier(context, name, "raw");
	}

	private static int getResourcesIdentifier(Context context, String name, String type) {
		// getIdentifier returns 0 when no resource of that name and type exists, so getRawId hands
		// that 0 back to its caller.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
