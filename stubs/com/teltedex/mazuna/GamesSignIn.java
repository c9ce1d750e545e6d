package com.teltedex.mazuna;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Stand-in for the games sign-in and achievements service: no account or server is reached.
 * Signing in gives a local player id, and unlocked achievements are kept in memory.
 */
public class GamesSignIn {
	public static String playerID = "";
	public static final ArrayList<Integer> achievements = new ArrayList<Integer>();

	public static String signIn(String savedID) {
		playerID = savedID.equals("") ? "local-" + UUID.randomUUID().toString().substring(0, 8) : savedID;
		return playerID;
	}

	public static boolean isSignedIn() {
		return !playerID.equals("");
	}

	public static void unlockAchievement(int index) {
		if (isSignedIn() && !achievements.contains(index)) achievements.add(index);
	}

	public static int unlockedCount() {
		return achievements.size();
	}
}
