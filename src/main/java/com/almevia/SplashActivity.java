/*
 * Plays a bundled video full screen as a splash, then restores the saved music volume and hands
 * off to the downloader activity. onCreate hides the system bars and calls initView. initView
 * inflates the splash layout over the content, points the video view at a raw resource and wires
 * two listeners. Preparation starts playback and clears the view's background on the first
 * rendered frame; completion hides the splash and calls startGame. The class also stores ints in a
 * shared-preferences file and reads them back with a lenient fallback.
 */
package com.almevia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.expansion.downloader.CustomDownloaderActivity;

@SuppressWarnings("deprecation")
public class SplashActivity extends Activity {
	private Activity activity;
	private RelativeLayout videoLayout;
	private CustomVideoView video;
	/**
	 * Music-stream volume captured in initView before playback, which startGame writes back. It is
	 * static, so a second instance overwrites it.
	 */
	private static int sBeforeVolume;
	private View splashView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity = this;
		hideBottomUIMenu();
		initView();
		
	}
	
	private static final String PREFS_NAME = "Cocos2dxPrefsFile"; 
	private void initView(){
		sBeforeVolume = getVoiceVolume();
		// The layout is found by name at runtime, so a layout named activity_splash_video must
		// exist in the package's resources.
		splashView = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(getLayoutId(activity, "activity_splash_video"), null);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		activity.addContentView(splashView, layoutParams);
		// These lookups run after addContentView, so the inflated splash layout is already
		// attached when its views are searched.
		video = (CustomVideoView) ResourcesManager.getViewTypeId(activity, "videoView");
		videoLayout = (RelativeLayout) ResourcesManager.getViewTypeId(activity, "videoLayout");
		// Builds an android.resource URI from the package name and the numeric id of the raw
		// resource.
		Uri videoUri = Uri.parse("android.resource://" + activity.getPackageName() + "/" + ResourcesManager.getRawId(activity, "bekko"));
		
		video.setVideoURI(videoUri);
		video.setZOrderMediaOverlay(true);
		video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {

				mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
					public boolean onInfo(MediaPlayer mp, int what, int extra) {
						// The view keeps whatever background it has until a frame is ready, which
						// covers the surface; once rendering starts the background is made
						// transparent.
						if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START)
							video.setBackgroundColor(Color.TRANSPARENT);
						return true;
					}
				});
				video.start();
			}
		});
		
		video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				// Hides the splash before leaving, because startGame finishes this activity.
				hideSplashViewVideo();
				startGame();
			}
		});
	}

	private void hideSplashViewVideo(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The null check, together with nulling video afterwards, makes this teardown run
				// at most once.
				if(null != video){
					video.setVisibility(View.GONE);
					video.stopPlayback();
					videoLayout.setVisibility(View.GONE);
					splashView.setVisibility(View.GONE);
					video = null;
				}
			}
		});
	}
	
	protected void hideBottomUIMenu() {
		// 隐藏虚拟按键，并且全屏
		if (Build.VERSION.SDK_INT > 11 && Build.VERSION.SDK_INT < 19) { // lower
			// api
			View v = this.getWindow().getDecorView();
			v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
		} else if (Build.VERSION.SDK_INT >= 19) {
			// for new api versions.
			View decorView = getWindow().getDecorView();
			int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			decorView.setSystemUiVisibility(uiOptions);
		}
	}

	public void hideSoftKeyboard(Activity activity) {
		View view = activity.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	public void startGame() {
		// 恢复声音
		setVoiceVolume(sBeforeVolume, this);
		startActivity(new Intent(this, CustomDownloaderActivity.class));
		finish();
	}

	/* 根据布局名id */
	public int getLayoutId(Context context, String name) {
		return getResourcesIdentifier(context, name, "layout");
	}

	/* 根据Resources名id */
	private int getResourcesIdentifier(Context context, String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	/**
	 * 设置系统音量：mode 为 0 时静音，为 1 时保持当前音量，其他值直接作为音量
	 */
	private void setVoiceVolume(int mode, Context context) {
		try {
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			// Example: mode 0 sets volume 0, mode 9 sets 9, and mode 1 writes the current volume
			// back unchanged. A saved volume of exactly 1 therefore leaves the level as it is.
			// Exceptions are printed, not thrown.
			int amMode = mode;
			if (mode == 0)
				amMode = 0;
			else if (mode == 1)
				amMode = streamVolume;
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					amMode, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private int getVoiceVolume() {
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }
	
	/**
	 * 本地持久化存储Key-value值
	 * @param key
	 * @param value
     */
	public void setIntegerForKey(String key, int value) {
		SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, value);
		// commit writes synchronously before returning.
		editor.commit();
	}

	/**
	 * 本地持久化存储取出Key-value对应值
	 * @param key
	 * @param defaultValue
     * @return
     */
	public int getIntegerForKey(String key, int defaultValue) {
		SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		// A missing key returns defaultValue here. If the stored value is not an int, getInt
		// throws and the raw value is converted instead: String "7" gives 7, Float 2.9 gives 2,
		// Boolean true gives 1, and any other type gives 0.
		try {
			return prefs.getInt(key, defaultValue); 
		} catch(Exception ex) {
			ex.printStackTrace(); 
		}
		Object obj = prefs.getAll().get(key);
		if(obj instanceof String) {
			return Integer.parseInt(obj.toString());
		} else if(obj instanceof Float) {
			return ((Float)obj).intValue();
		} else if(obj instanceof Boolean) {
			return ((Boolean)obj) ? 1 : 0;
		}
		return 0;
	}
}
