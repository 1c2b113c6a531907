/*
 * Reads the current configuration and display metrics: isWideScreen compares the width in dp with
 * 600, so exactly 600 dp counts as wide, and getScreenWidth gives pixels.
 */
package com.ixlerel.dev6716.app753441;

import android.content.Context;

/**
 * Facts about the device's screen.
 */
public final class ScreenUtils {

	/* The width in dp from which a screen counts as wide. */
	private static final int WIDE_SCREEN_DP = 600;

	private ScreenUtils() {
	}

	public static boolean isWideScreen(Context context) {
		return context.getResources().getConfiguration().screenWidthDp >= WIDE_SCREEN_DP;
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
