/*
 * Builds the Audio610621 playlist from resources, binds it through PlaylistAdapter to a
 * RecyclerView laid out by hand, and checks each row's text and the state icon on the current row.
 * It also checks that clicks and long clicks reach the two listeners with the row position. The
 * playlist's state field is changed and passed back through setPlaylist to redraw the icon for
 * Paused and Stopped.
 */
package com.selvario.kou.dunia_batma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    @Test
    public void rowsShowTheTracksAndTheCurrentStateAndReachTheListeners() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // Set before any row is inflated, so themed attributes in the row layout resolve.
        activity.setTheme(R.style.AppTheme);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(activity);
        expander.folder = "Audio610621/playlist_1051575_841869_610621";
        Playlist playlist = expander.fromResources(activity,
                R.array.Audio610621_track_files, R.array.Audio610621_track_titles,
                R.array.Audio610621_track_descriptions, R.array.Audio610621_track_types).build();
        // Row 1's icon reflects this index together with the Playing state.
        playlist.setCurrentIndex(1);
        playlist.playerState = AudioService.PlaybackState.Playing;

        final List<String> events = new ArrayList<>();
        PlaylistAdapter adapter = new PlaylistAdapter(activity,
                new PlaylistAdapter.ItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        events.add("click " + position);
                    }
                },
                new PlaylistAdapter.ContextMenuListener() {
                    @Override
                    public void onCreateItemContextMenu(ContextMenu menu, int position) {
                        events.add("menu " + position);
                        menu.add(1, position, 0, "Share");
                    }
                },
                playlist, R.layout.audio_list_row_audio610621);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        // A RecyclerView creates no child rows until it is measured and laid out.
        layOut(list);

        // All four rows are children, laid out from the top, so a child's index equals its adapter
        // position.
        assertEquals(4, list.getChildCount());
        View row0 = list.getChildAt(0);
        View row1 = list.getChildAt(1);
        assertEquals("Track 1", ((TextView) row0.findViewById(R.id.row_title)).getText().toString());
        assertEquals("First sample track", ((TextView) row0.findViewById(R.id.row_description)).getText().toString());
        // Rows other than the current one hide the state icon.
        assertEquals(View.GONE, row0.findViewById(R.id.row_state).getVisibility());
        assertTrue(shows(row1, R.drawable.ic_play));

        playlist.playerState = AudioService.PlaybackState.Paused;
        // The state field was changed in place; passing the same instance back is what makes the
        // adapter redraw.
        adapter.setPlaylist(playlist);
        layOut(list);
        assertTrue(shows(list.getChildAt(1), R.drawable.ic_pause));
        playlist.playerState = AudioService.PlaybackState.Stopped;
        adapter.setPlaylist(playlist);
        layOut(list);
        // Once stopped, even the current row hides its icon.
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.row_state).getVisibility());

        list.getChildAt(2).performClick();
        list.getChildAt(3).performLongClick();
        // The long click reaches the ContextMenuListener through context menu creation, which is
        // why it is recorded as a menu event.
        assertEquals("[click 2, menu 3]", events.toString());
    }

    private static void layOut(RecyclerView list) {
        // Exact 480 by 800 specs fix the list's size whatever the activity's window is.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Idling runs anything the layout posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row's state icon is visible and drawn from that drawable resource. */
    private static boolean shows(View row, int drawable) {
        ImageView state = (ImageView) row.findViewById(R.id.row_state);
        Drawable expected = row.getContext().getResources().getDrawable(drawable);
        // Drawables loaded from one resource share a ConstantState, so comparing them shows which
        // resource the icon came from.
        return state.getVisibility() == View.VISIBLE
                && state.getDrawable().getConstantState() == expected.getConstantState();
    }
}
