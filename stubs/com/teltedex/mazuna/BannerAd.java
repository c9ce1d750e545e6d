package com.teltedex.mazuna;

/**
 * Stand-in for the ad network's banner: no ad service is reached. It only keeps whether the
 * banner would be on screen, so the game's show and hide calls can be followed.
 */
public class BannerAd {
	public static boolean showing = false;
	public static int shownCount = 0;

	public static void setVisible(boolean show) {
		if (show && !showing) shownCount++;
		showing = show;
	}
}
