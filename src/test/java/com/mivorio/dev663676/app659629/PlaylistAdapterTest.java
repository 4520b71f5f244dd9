/*
 * Lays out a RecyclerView over a PlaylistAdapter with two tracks, an asset and a remote file, and
 * reads back the context menu each row builds on a long press. rowMenuGroups collects each entry's
 * group id and asserts that every entry's item id equals the row position, so each test compares
 * which groups appear, in order, for the asset row, the downloadable row and the playing row.
 */
package com.mivorio.dev663676.app659629;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest
{
	private Context context;
	private Playlist playlist;
	private RecyclerView recycler;

	@Before
	public void setUp()
	{
		context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
		// Track 0 is an asset; track 1 is a file URL on the local stream server's port, which
		// makes it downloadable.
		playlist = new Playlist.PlaylistExpander("test", "Audio184808/playlist_1").addTracks(
			new String[] { "tone_1.wav", "http://localhost:8765/files/a.wav" },
			new String[] { "Low tone", "Remote file" },
			new String[] { "", "" },
			new String[] { "asset", "file" }).build();
		// The screen's own entries come first, as Audio184808's onCreateItemContextMenu adds them.
		PlaylistAdapter.ItemContextMenuListener screenEntries = new PlaylistAdapter.ItemContextMenuListener()
		{
			@Override
			public void onCreateItemContextMenu(ContextMenu menu, int position)
			{
				// Group 6 with the row position as item id, so every row's menu starts with 6.
				menu.add(0x06, position, 0, R.string.audio_context_menu_track_info);
			}
		};
		recycler = new RecyclerView(context);
		recycler.setLayoutManager(new LinearLayoutManager(context));
		recycler.setAdapter(new PlaylistAdapter(context, null, screenEntries, playlist, R.layout.audio_list_row_audio184808));
		layOut();
	}

	private void layOut()
	{
		// An exact 480x800 size gives the recycler room to lay out both rows, which getChildAt
		// needs.
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 800);
	}

	private List<Integer> rowMenuGroups(int row)
	{
		ContextMenuBuilder menu = new ContextMenuBuilder(context);
		// Builds the menu as a long press would, from the row's laid-out child view.
		recycler.getChildAt(row).createContextMenu(menu);
		List<Integer> groups = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++)
		{
			assertEquals(row, menu.getItem(i).getItemId());
			groups.add(menu.getItem(i).getGroupId());
		}
		return groups;
	}

	@Test
	public void longPressMenuOffersDownloadsOnlyForDownloadableTracks()
	{
		// The asset row gets only 14 and 18 after the screen's 6; the remote file row adds 11, 12,
		// 13 and 19.
		assertEquals(Arrays.asList(6, 14, 18), rowMenuGroups(0));
		assertEquals(Arrays.asList(6, 11, 12, 13, 14, 18, 19), rowMenuGroups(1));
	}

	@Test
	public void longPressMenuOffersPauseAndStopForThePlayingTrack()
	{
		playlist.setCurrentIndex(1);
		playlist.playerState = AudioService.PlaybackState.Playing;
		recycler.getAdapter().notifyDataSetChanged();
		// Laid out again so the rebound views exist before their menus are built.
		layOut();
		// As the current, Playing track, row 1 gets 16 and 17 in place of 14; row 0 is unchanged.
		assertEquals(Arrays.asList(6, 11, 12, 13, 16, 17, 18, 19), rowMenuGroups(1));
		assertEquals(Arrays.asList(6, 14, 18), rowMenuGroups(0));
	}
}
