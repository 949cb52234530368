/*
 * Launches the screen and checks that its action bar shows the screen title and that the recycler
 * view lists the resource track titles in order, one row each.
 */
package com.garvevik.cockatiel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
	@Test
	public void launcherShowsTitleAndOneRowPerResourceTrack() throws Exception {
		AppCompatActivity activity = (AppCompatActivity)new AndroidHost().launch().get();
		assertEquals(activity.getString(R.string.Audio73850_activity_title),
				activity.getSupportActionBar().getTitle());
		RecyclerView list = activity.findViewById(R.id.recycler);
		// Reads each laid-out row's text1 label in child order.
		String[] rows = new String[list.getChildCount()];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = ((TextView)list.getChildAt(i).findViewById(android.R.id.text1)).getText()
					.toString();
		}
		assertArrayEquals(activity.getResources().getStringArray(R.array.Audio73850_track_titles),
				rows);
	}
}
