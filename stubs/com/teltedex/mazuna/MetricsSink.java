package com.teltedex.mazuna;

import android.util.Log;

import java.util.ArrayList;

/**
 * Stand-in for the metrics service: no data leaves the device. Events are logged and kept in
 * memory, one "event:playerID" entry each.
 */
public class MetricsSink {
	public static final ArrayList<String> events = new ArrayList<String>();

	public static void logEvent(String event, String playerID) {
		events.add(event + ":" + playerID);
		Log.i("MetricsSink", event + " " + playerID);
	}
}
