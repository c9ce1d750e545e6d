package com.teltedex.mazuna;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Launcher activity: holds the GL view and the static handles the engine reaches the app through.
 */
public class OpenGLES20Activity extends Activity {

	public static MyGLSurfaceView mGLView;
	public static Context context;
	public static OpenGLES20Activity thisActivity;
	public static boolean isPaused = false;
	public static String playerID = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getApplicationContext();
		thisActivity = this;
		mGLView = new MyGLSurfaceView(this, null);
		setContentView(mGLView);
	}

	@Override
	protected void onPause() {
		super.onPause();
		isPaused = true;
		mGLView.onPause();
		if (Game.sm != null) Game.sm.pauseMusic(1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		isPaused = false;
		mGLView.onResume();
		if (Game.gotAssets == 1) {
			Game.sm.pauseMusic(0);
			// a resumed GL context has lost its textures
			Scene.markAllTexturesDirty();
		}
	}

	public static void doPrivacyWebsite() {
		openUrl(context.getString(R.string.url_privacy));
	}

	static void openUrl(String url) {
		thisActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * The banner shows only while ads are enabled and the unlock has not been bought.
	 */
	public static void showInGameBannerAd(boolean show) {
		BannerAd.setVisible(show && Game.build_enableAds && !Game.build_purchasedIAPUnlockModes);
	}

	public void sendMetrics(boolean send) {
		if (send && Game.build_consentMetrics) MetricsSink.logEvent("consent", playerID);
	}
}
