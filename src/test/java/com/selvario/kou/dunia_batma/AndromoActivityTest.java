/*
 * Robolectric tests of AndromoActivity's start-up order and Up navigation, driven through a
 * minimal subclass. TestActivity records what it can see at each hook: the content view right
 * after super.onCreate, and the late view and toolbar colours when onToolbarSwatchReady fires.
 * ChildActivity changes only the parent list, so the second test follows the path where a declared
 * parent exists.
 */
package com.selvario.kou.dunia_batma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {
    public static class TestActivity extends AndromoActivity {
        /**
         * Static, so all TestActivity and ChildActivity instances share one checker;
         * isParentReachable passes it the "material" argument.
         */
        private static final AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
        /**
         * Generated once per class load, so findViewById in the hooks finds exactly the views this
         * class created.
         */
        private static final int CONTENT_ID = View.generateViewId();
        private static final int LATE_ID = View.generateViewId();
        /**
         * Filled in by the hooks and read by the tests after setup() returns.
         */
        View contentAfterSuperCreate;
        View lateViewAtSwatch;
        int background;
        int foreground;

        @Override
        public void onCreate(Bundle state) {
            super.onCreate(state);
            contentAfterSuperCreate = findViewById(CONTENT_ID);
            // The first test expects both the toolbar title and the activity title to equal this
            // resource's text.
            setToolbarTitle(R.string.Audio610621_activity_title);
            // Like a screen inflating its music controls after super.onCreate.
            TextView late = new TextView(this);
            late.setId(LATE_ID);
            ((FrameLayout) contentAfterSuperCreate).addView(late);
        }

        /**
         * The test expects this to run within super.onCreate, since onCreate finds the FrameLayout
         * with CONTENT_ID right afterwards and adds to it.
         */
        @Override
        protected void setContentView() {
            FrameLayout content = new FrameLayout(this);
            content.setId(CONTENT_ID);
            setContentView(content);
        }

        @Override
        protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
            background = backgroundColor;
            foreground = foregroundColor;
            // Looking the late view up here shows whether the swatch hook fires only after the
            // subclass's onCreate has finished.
            lateViewAtSwatch = findViewById(LATE_ID);
        }

        @Override
        protected boolean isToolbarEnabled() {
            return true;
        }

        @Override
        protected boolean getHandleCustomWindowColor() {
            return false;
        }

        @Override
        protected boolean isDetailActivity() {
            return false;
        }

        @Override
        protected boolean isParentReachable() {
            return parentChecker.isReachable(this, "material");
        }

        @Override
        public String[] getParentClassNamesArray() {
            // No parent names, so the first test expects no Up arrow.
            return new String[0];
        }

        @Override
        protected String getActivityTypeForAnalytics() {
            return "Audio";
        }

        @Override
        protected String getActivityTitleForAnalytics() {
            return "Test";
        }
    }

    // Declared in the manifest.
    private static final String PARENT = "com.selvario.kou.dunia_batma.Audio610625";

    public static class ChildActivity extends TestActivity {
        @Override
        public String[] getParentClassNamesArray() {
            // The first name is not declared in the manifest, so Up is expected to skip it and
            // target PARENT.
            return new String[] {"com.selvario.kou.dunia_batma.NotDeclared", PARENT};
        }
    }

    /**
     * Up is shown when the DISPLAY_HOME_AS_UP bit is set in the action bar's display options.
     */
    private static boolean showsUp(AndromoActivity activity) {
        ActionBar bar = activity.getSupportActionBar();
        return (bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    @Test
    public void opensWithContentTitleAndThemeSwatch() {
        // setup() drives the activity through create, start and resume, so every hook has fired
        // before the asserts.
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();

        assertNotNull(activity.contentAfterSuperCreate);
        assertEquals("Audio 610621", activity.getSupportActionBar().getTitle().toString());
        assertEquals("Audio 610621", activity.getTitle().toString());
        // The swatch comes after the screen's own onCreate, so the views it built there exist.
        assertNotNull(activity.lateViewAtSwatch);
        // The theme's toolbar background, compared as an opaque ARGB int.
        assertEquals(0xFF1A237E, activity.background);
        // The dark toolbar overlay's text is opaque white (which is -1 as an ARGB int).
        assertEquals(Color.WHITE, activity.foreground);
        // With an empty parent list the home-as-up bit stays clear.
        assertEquals(false, showsUp(activity));
    }

    @Test
    public void upGoesToTheFirstDeclaredParent() {
        ChildActivity activity = Robolectric.buildActivity(ChildActivity.class).setup().get();
        assertTrue(showsUp(activity));

        // android.R.id.home is the id a click on the Up arrow delivers; true means the activity
        // handled it.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));

        Intent up = shadowOf(activity).getNextStartedActivity();
        assertEquals(PARENT, up.getComponent().getClassName());
        // CLEAR_TOP lets an existing parent instance be reused by clearing what sits above it, and
        // the child finishes itself as well.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
    }
}
