/*
 * Base activity tying screen setup to the action bar, theme colours, Up navigation and a one-time
 * deferred ad load. onCreate runs the setContentView() hook and then sets up the support action
 * bar. onPostCreate runs after the subclass onCreate, resolves colours through ThemeUtils and
 * passes them to onToolbarSwatchReady. The first onResume posts delayedAdLoad to the handler, and
 * onDestroy removes it. Up navigation goes through ParentChecker.findDeclaredParent, which asks
 * the PackageManager which candidate parent is declared.
 */
package com.selvario.kou.dunia_batma;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the audio screens. onCreate sets the content through the {@link #setContentView()}
 * hook, so a screen finds its views right after super.onCreate. The theme's action bar is the
 * toolbar; it shows the Up arrow only when a parent activity is declared in the app. Once the
 * screen has built its views, {@link #onToolbarSwatchReady(int, int)} hands it the toolbar's
 * colours from the theme.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Bound to the main looper, so the posted ad load always runs on the UI thread, after the
     * message that posted it has finished.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept per instance, so a recreated activity (for example after rotation) posts the ad load
     * again on its first onResume; later resumes of the same instance do not.
     */
    private boolean adLoadPosted;
    /**
     * Held in a field so onDestroy can remove exactly the instance that was posted.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Sets the activity's content view; called by onCreate before the screen looks up its views. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    /** True when the screen colours the window itself; the base leaves the window to the theme. */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    /** True when a parent activity can be reached with the Up arrow (see {@link ParentChecker}). */
    protected abstract boolean isParentReachable();

    /** Class names of the activities this one may go up to, in order of preference. */
    public abstract String[] getParentClassNamesArray();

    /** Analytics names; declared only, nothing reports them. */
    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The action bar is fetched only after the content hook has run, so any toolbar the hook
        // installs is the one configured below.
        setContentView();
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    /**
     * The swatch is handed over here, after the screen's onCreate, because screens tint views they
     * inflate there.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A resolved value of 0 is treated as absent, so a theme without colorPrimary gives
        // backgroundColor -1.
        final int primary = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
        onToolbarSwatchReady(primary != 0 ? primary : -1, getToolbarTextColor());
    }

    /** The ad is loaded again once the screen has first been shown. */
    @Override
    protected void onResume() {
        super.onResume();
        if (!adLoadPosted) {
            adLoadPosted = true;
            // Posted rather than called, so onDelayedAdLoad runs only after onResume and the rest
            // of the current main-thread message have returned.
            handler.post(delayedAdLoad);
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the ad load if the activity is destroyed before the posted Runnable ran, so
        // onDelayedAdLoad does not run on a destroyed screen.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /**
     * Receives the toolbar's background (the theme's colorPrimary) and text colour (the
     * toolbar_theme overlay's textColorPrimary); -1 stands for a colour the theme does not give.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    /** Runs once after the screen is first shown; screens load their ad here. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /**
     * Ends a screen's onCreateOptionsMenu(Menu) once it has inflated its items. With tintIcons the
     * items' icons take the toolbar's text colour; without it they keep their own. Returns true, so
     * the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
        // A value of 0 skips tinting; it comes either from tintIcons being false or from a theme
        // that does not define toolbar_theme.
        final int themeRes = tintIcons ? ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme) : 0;
        if (themeRes != 0) {
            final int color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
            for (int i = 0; i < menu.size(); i++) {
                final Drawable icon = menu.getItem(i).getIcon();
                if (icon != null) {
                    // mutate() gives this icon its own state, so the filter does not spread to
                    // other users of the same drawable; SRC_IN keeps the icon's shape and replaces
                    // its colour.
                    icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            }
        }
        return true;
    }

    /** Up goes to the first declared parent, above which the task is cleared. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            final String parent = ParentChecker.findDeclaredParent(this);
            if (parent != null) {
                // CLEAR_TOP finishes everything above an existing instance of the parent in the
                // task and brings that instance forward; finish() then also closes this screen.
                startActivity(new Intent().setClassName(this, parent)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private int getToolbarTextColor() {
        final int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes == 0) {
            return -1;
        }
        return ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
    }

    /** Finds whether an activity has a parent to go up to. */
    static class ParentChecker {
        /**
         * True when one of the activity's getParentClassNamesArray() names an activity declared
         * in the app. The style names the navigation look and does not change the answer.
         */
        boolean isReachable(Activity activity, String style) {
            return findDeclaredParent(activity) != null;
        }

        static String findDeclaredParent(Activity activity) {
            if (!(activity instanceof AndromoActivity)) {
                return null;
            }
            final String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            if (names == null) {
                return null;
            }
            final PackageManager pm = activity.getPackageManager();
            // Candidates are tried in order and the first declared one wins: with names A then B
            // and only B in the manifest, the result is B.
            for (String name : names) {
                try {
                    // ComponentName takes the package from the activity, so each name must be a
                    // class declared in this app; an undeclared one throws NameNotFoundException.
                    pm.getActivityInfo(new ComponentName(activity, name), 0);
                    return name;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not declared here: try the next one.
                }
            }
            return null;
        }
    }
}
