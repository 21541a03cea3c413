/*
 * Checks the splash screen under Robolectric. The first test drives the intro clip through
 * prepare, first frame and completion, and expects the music volume restored and a hand-off to the
 * downloader. The other tests cover the Cocos2dx preferences integer reader and keyboard hiding.
 */
package com.almevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.expansion.downloader.CustomDownloaderActivity;
import com.jdgames.p26.googleplay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	private AudioManager audio() {
		return (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
	}

	@Test
	public void clipPlaysThenHandsOnToDownloader() {
		// The music volume is 7 at launch; the final assertion expects this value back after the
		// clip ends.
		audio().setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
		SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Launch must have put the window into fullscreen mode.
		assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);

		CustomVideoView video = activity.findViewById(R.id.videoView);
		ShadowVideoView shadowVideo = shadowOf(video);
		// The clip URI is expected to name the raw resource by its numeric id within the app's
		// package.
		assertEquals("android.resource://com.jdgames.p26.googleplay/" + R.raw.bekko, shadowVideo.getVideoURIString());

		MediaPlayer player = new MediaPlayer();
		// The activity must start playback from its prepared listener; START is the shadow's state
		// after start().
		shadowVideo.getOnPreparedListener().onPrepared(player);
		assertEquals(ShadowVideoView.START, shadowVideo.getCurrentVideoState());
		// After the first video frame is rendered, the view's background must become transparent.
		shadowOf(player).invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
		assertEquals(Color.TRANSPARENT, ((ColorDrawable) video.getBackground()).getColor());

		// The volume is changed while the clip plays, so the restore must use the value saved
		// earlier, not the current one.
		audio().setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		shadowVideo.getOnCompletionListener().onCompletion(player);
		// The hand-off after completion can be posted to the main looper, so it is drained before
		// the checks.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(View.GONE, video.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.videoLayout).getVisibility());
		assertEquals(7, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(CustomDownloaderActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void integerStoreReadsEachKeptType() {
		SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
		activity.setIntegerForKey("level", 5);
		// Mode 0 is MODE_PRIVATE; this is the same file the activity's integer store uses.
		SharedPreferences prefs = activity.getSharedPreferences("Cocos2dxPrefsFile", 0);
		prefs.edit().putString("text", "12").putFloat("ratio", 3.7f).putBoolean("on", true).commit();

		assertEquals(5, activity.getIntegerForKey("level", 0));
		// The expected conversions are: the string "12" is parsed to 12, the float 3.7 is cut to
		// 3, true becomes 1, and a missing key gives back the caller's default, 9.
		assertEquals(12, activity.getIntegerForKey("text", 0));
		assertEquals(3, activity.getIntegerForKey("ratio", 0));
		assertEquals(1, activity.getIntegerForKey("on", 0));
		assertEquals(9, activity.getIntegerForKey("missing", 9));
	}

	@Test
	public void hideSoftKeyboardHidesFocusedViewsKeyboard() {
		SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
		EditText field = new EditText(activity);
		// The field is never attached to the window; only the activity's reported focus points at
		// it.
		shadowOf(activity).setCurrentFocus(field);
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is shown first, so the later false result must come from hideSoftKeyboard.
		imm.showSoftInput(field, 0);
		assertTrue(shadowOf(imm).isSoftInputVisible());

		activity.hideSoftKeyboard(activity);
		assertFalse(shadowOf(imm).isSoftInputVisible());
	}
}
