/*
 * Prints the started screen to standard output: the title and one numbered line per playlist row
 * with its title and description. It also prints the track title, the current and total time,
 * whether the seek bar is enabled, which of the four controls are visible, and the shuffle, repeat
 * and background state.
 */
package com.eltedex.anashidafasy;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: the README's start command. Opens Audio65236 as Android would, with its services
 * run and bound, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch extends AppHarness {

	@Test
	public void show() {
		start();
		System.out.println("== " + activity.getTitle() + " ==");
		for (int i = 0; i < activity.getListAdapter().getCount(); i++) {
			AudioItem item = (AudioItem) activity.getListAdapter().getItem(i);
			// Rows are printed from 1 while the adapter counts from 0.
			System.out.println((i + 1) + ". " + item.getTitle() + " - " + item.getDescription());
		}
		System.out.println("Track: " + text(R.id.track_title));
		System.out.println("Time: " + text(R.id.time_current) + " / " + text(R.id.time_total)
				+ ", seek bar " + (activity.findViewById(R.id.seekbar).isEnabled() ? "enabled" : "disabled"));
		System.out.println("Controls shown: prev " + shown(R.id.prev) + ", play " + shown(R.id.play)
				+ ", pause " + shown(R.id.pause) + ", next " + shown(R.id.next));
		System.out.println("Shuffle " + activity.getShuffleMode() + ", repeat " + activity.getRepeatMode()
				+ ", background " + shown(R.id.background_image));
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private String shown(int id) {
		// Both INVISIBLE and GONE print no.
		return activity.findViewById(id).getVisibility() == View.VISIBLE ? "yes" : "no";
	}
}
