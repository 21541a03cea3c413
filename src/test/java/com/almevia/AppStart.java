/*
 * Starts the app the way a launcher does: it finds the package's launcher activity, builds it
 * through its full lifecycle, and prints the view tree depth-first. While printing it remembers a
 * VideoView; if it found one, it plays that clip to its end and then reports which activity the
 * app started next. The clip field is filled only by print, so print must run before the
 * completion step.
 */
package com.almevia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/* The app's start, as a phone's launcher does it, under Robolectric (the README's start command). */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	/**
	 * Set during print; when the tree holds several VideoViews, the last one visited wins.
	 */
	private VideoView clip;

	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// get(0) takes the first launcher match and throws if the package declares none.
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
		System.out.println("launcher: " + launcher.activityInfo.name);
		Class<? extends Activity> cls = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
		// setup() runs create, start, resume and the first layout, so the decor view holds the
		// full layout before printing.
		Activity activity = Robolectric.buildActivity(cls, launch).setup().get();

		System.out.println("screen:");
		print(activity.getWindow().getDecorView(), "  ");
		if (clip != null) {
			System.out.println("the clip ends");
			// The completion listener is called directly with a null player, as if playback had
			// ended.
			shadowOf(clip).getOnCompletionListener().onCompletion(null);
			// Work the activity posted from the completion callback runs only when the main looper
			// is idled.
			shadowOf(Looper.getMainLooper()).idle();
		}
		Intent next = shadowOf(activity).getNextStartedActivity();
		System.out.println("hands on to: " + (next == null ? "nothing" : next.getComponent().getClassName()));
	}

	private void print(View view, String indent) {
		// Views without an id print just their class name; otherwise the resource entry name is
		// appended.
		String id = view.getId() == View.NO_ID ? "" : " " + view.getResources().getResourceEntryName(view.getId());
		String extra = "";
		if (view instanceof VideoView) {
			// Recording the clip here means the completion step works on whichever VideoView the
			// tree actually holds.
			clip = (VideoView) view;
			extra = " playing " + shadowOf(clip).getVideoURIString();
		}
		System.out.println(indent + view.getClass().getSimpleName() + id + extra);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
