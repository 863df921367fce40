package com.mivorio.dev378700.app447192;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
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
    public void showsThePlaylistsRowsAndHandsClicksAndLongPressesToItsListeners() {
        Playlist playlist = new Playlist.PlaylistExpander("Screen", "Screen/playlist_0")
                .expand(new String[] { "one.mp3", "two.mp3" }, new String[] { "One", "Two" },
                        new String[] { "First", "Second" }, new String[] { "asset", "asset" })
                .build();
        final List<Integer> clicked = new ArrayList<>();
        final List<Integer> menus = new ArrayList<>();

        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new PlaylistAdapter(activity, new PlaylistAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                clicked.add(position);
            }
        }, new PlaylistAdapter.ContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, int position) {
                menus.add(position);
                menu.add(6, position, 0, "Track info");
            }
        }, playlist, android.R.layout.simple_list_item_2));
        activity.setContentView(recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 320, 480);

        assertEquals(2, recycler.getChildCount());
        View second = recycler.getChildAt(1);
        assertEquals("Two", ((TextView) second.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Second", ((TextView) second.findViewById(android.R.id.text2)).getText().toString());

        second.performClick();
        assertTrue(second.performLongClick());
        assertEquals(1, (int) clicked.get(0));
        assertEquals(1, (int) menus.get(0));
    }
}
