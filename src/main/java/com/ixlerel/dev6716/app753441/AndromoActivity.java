/*
 * Screens extend this activity and supply their layout through the abstract setContentView hook,
 * which onCreate runs before it reads the support action bar. The up arrow, toolbar colouring,
 * parent lookup and analytics texts all come from overridable methods. Their defaults switch the
 * feature off or return nothing, so a subclass opts in by overriding them. ParentReachability
 * reads a screen's parent class names and tests whether any of them loads.
 */
package com.ixlerel.dev6716.app753441;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base class of the player screens: an AppCompat activity whose action bar is the toolbar.
 * Its onCreate shows the screen's content through the setContentView() hook; once the screen's
 * own onCreate has inflated its controls, the toolbar colour is handed to onToolbarSwatchReady.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parent screen can be reached: one of its parent classes must be
     * a class of the app.
     */
    public static class ParentReachability {

        /**
         * Casts the activity to AndromoActivity, so any other activity throws ClassCastException.
         * It returns true at the first name that Class.forName loads. With the base class's empty
         * array the loop never runs and the answer is false.
         */
        public boolean isReachable(Activity activity, String themeName) {
            for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                try {
                    Class.forName(className);
                    return true;
                } catch (ClassNotFoundException e) {
                    // Not a screen of this app.
                }
            }
            return false;
        }
    }

    /** Shows the screen's content view. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before getSupportActionBar so that an action bar set up by the hook is the one
        // returned. When there is still none, the up arrow is not configured.
        setContentView();
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate comes after the subclass's onCreate has finished, so the colour arrives
        // once its controls exist. The base isToolbarEnabled returns false, which keeps this off.
        if (isToolbarEnabled()) {
            onToolbarSwatchReady(ThemeUtils.getThemeColor(this, R.attr.colorPrimary), -1);
        }
    }

    protected boolean isToolbarEnabled() {
        return false;
    }

    /**
     * Called with the toolbar's background colour and the colour for its items, -1 when the
     * theme gives it.
     */
    protected void onToolbarSwatchReady(int color, int menuItemColor) {
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        // String.valueOf turns a null title into the text null rather than throwing.
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /** Called when an ad that was held back has loaded. */
    public void onDelayedAdLoad() {
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showShare) {
        return super.onCreateOptionsMenu(menu);
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }
}
