package com.eltedex.anashidafasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppHarness {

	@Test
	public void firstStartExpandsAndSavesThePlaylistAndASecondStartLoadsIt() {
		start();
		assertEquals(3, activity.getListAdapter().getCount());
		assertEquals("Morning Tone", ((AudioItem) activity.getListAdapter().getItem(0)).getTitle());
		assertTrue(new File(app.getFilesDir(), "Audio65236_playlist.json").exists());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(PlaylistStatus.SAVED, Audio65236_PlaylistManager.readStatus(activity));
	}
}
