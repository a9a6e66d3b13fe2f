/*
 * Runs one test per screen class, each paired with the parent screen whose resources it should
 * show. Resource ids are looked up by the parent's simple name plus a suffix, so a screen passes
 * only if it shows its parent's title and rows. The test starts the screen, checks its title and
 * walks every adapter row. It then checks the music controls in their state with no track loaded.
 */
package com.selvario.kou.dunia_batma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Audio610620 and Audio610624 are the screens they extend: each opens with its parent's title, its
 * parent's playlist rows and the music controls. The parents' other behaviour is ScreenJobsTest's.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class InheritingScreensTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {Audio610620.class, Audio610621.class},
                {Audio610624.class, Audio610628.class},
        });
    }

    private final Class<? extends Activity> parent;
    private final ScreenHarness h;

    public InheritingScreensTest(Class<? extends Activity> screen, Class<? extends Activity> parent) {
        this.parent = parent;
        h = new ScreenHarness(screen);
    }

    @After
    public void tearDown() {
        h.close();
    }

    private int parentRes(String type, String suffix) {
        // getIdentifier returns 0 for a missing name, so the later lookup with that id fails.
        return h.app.getResources().getIdentifier(parent.getSimpleName() + suffix, type, h.app.getPackageName());
    }

    @Test
    public void opensAsItsParentScreen() {
        Activity a = h.start();

        assertEquals(h.app.getString(parentRes("string", "_activity_title")), a.getTitle().toString());
        String[] titles = h.app.getResources().getStringArray(parentRes("array", "_track_titles"));
        String[] types = h.app.getResources().getStringArray(parentRes("array", "_track_types"));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < h.list().getAdapter().getItemCount(); i++) {
            rows.add(h.rowTitle(i));
        }
        // Counts only non-playlist entries, which must fill the first rows in resource order. For
        // example, titles A, a playlist, then B expect rows A and B at positions 0 and 1.
        int plain = 0;
        for (int i = 0; i < titles.length; i++) {
            if (!types[i].equals("playlist")) {
                assertEquals(titles[i], rows.get(plain++));
            }
        }
        // The parent's playlist entry is expanded into its tracks.
        assertTrue(rows.size() > plain);
        assertTrue(h.shown(R.id.play));
        assertFalse(h.shown(R.id.pause));
        assertEquals(h.app.getString(R.string.no_track), h.text(R.id.track_title));
        assertEquals("0:00", h.text(R.id.time_total));
        assertFalse(h.<SeekBar>view(R.id.seekbar).isEnabled());
    }
}
