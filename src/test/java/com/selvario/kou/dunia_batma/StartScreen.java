/*
 * Loads the screen class by name from this test's own package, starts it through a ScreenHarness,
 * and then reads back what it shows as plain text. The harness is the single source for the
 * started activity, its views and rows, the app resources and the service, so start must run
 * before any lookup, and close runs last. The summary prints each list row, then the now-playing
 * line, then the control state.
 */
package com.selvario.kou.dunia_batma;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command: opens one screen from its launcher entry in Robolectric, as the harness
 * does (the real AudioService bound, the playlist manager's work done), and prints what the
 * screen shows. The screen is chosen with -Dscreen=Audio6106xx (Audio610625 when not given).
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {
    @Test
    public void start() throws Exception {
        String name = System.getProperty("screen", "Audio610625");
        // Class.forName fails the test if no such class exists, but the cast to an Activity
        // subclass is unchecked and only takes effect later, when the class is used.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(
                StartScreen.class.getPackage().getName() + "." + name);
        ScreenHarness h = new ScreenHarness(screen);
        Activity a = h.start();

        StringBuilder out = new StringBuilder();
        out.append("\n").append(name).append(": ").append(a.getTitle()).append("\n");
        RecyclerView list = h.list();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = h.row(i);
            // Rows are numbered from one, so the row at index 0 prints as "  1. " and then its
            // title.
            out.append(String.format("  %d. %s", i + 1, text(row, R.id.row_title)));
            String description = text(row, R.id.row_description);
            // An empty description drops the " - " separator as well, leaving only the title.
            if (description.length() > 0) {
                out.append(" - ").append(description);
            }
            // Only VISIBLE counts as current, so INVISIBLE and GONE both print nothing.
            out.append(row.findViewById(R.id.row_state).getVisibility() == View.VISIBLE ? "  [current]" : "")
                    .append("\n");
        }
        SeekBar seekBar = h.view(R.id.seekbar);
        out.append("  Now playing: ").append(h.text(R.id.track_title)).append("  ")
                .append(h.text(R.id.time_current)).append(" / ").append(h.text(R.id.time_total))
                .append(seekBar.isEnabled() ? "  seek bar on" : "  seek bar off").append("\n");
        // The label names whichever button is shown: "play" when the play view shows, "pause"
        // otherwise.
        out.append("  Controls: prev, ").append(h.shown(R.id.play) ? "play" : "pause").append(", next; ")
                .append(icon(h, R.id.indicator_shuffle)).append(" (").append(h.service.getPlaybackOrder())
                .append("), ").append(icon(h, R.id.indicator_repeat)).append("\n");
        System.out.println(out);
        h.close();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String icon(ScreenHarness h, int id) {
        ImageView view = h.view(id);
        // Gives the icon's resource entry name, found from the resource id Robolectric's shadow
        // recorded when the drawable was made.
        return h.app.getResources().getResourceEntryName(shadowOf(view.getDrawable()).getCreatedFromResId());
    }
}
