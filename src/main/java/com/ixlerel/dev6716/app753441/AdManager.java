/*
 * Offers static banner and resume calls whose bodies are empty, and a private constructor so no
 * instance is ever made.
 */
package com.ixlerel.dev6716.app753441;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it shows no ad, so the banner layout stays empty, and lets the
 * screens run.
 */
final class AdManager {

    private AdManager() {
    }

    static void attachBanner(Activity activity, LinearLayout bannerLayout) {
    }

    static void resume() {
    }
}
