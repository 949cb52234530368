/*
 * Robolectric is configured for a 360 by 640 dp xhdpi screen with native graphics, so the decor
 * view draws real pixels into a Bitmap. The single test reads the title and rows straight from the
 * launched activity's views before drawing.
 */
package com.garvevik.cockatiel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (mvn -B test -Dtest=Launch): starts the app on its host, prints what the
 * screen shows and saves a screenshot to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	@Test
	public void start() throws Exception {
		AndroidHost host = new AndroidHost();
		Activity activity = host.launch().get();
		System.out.println("Title: " + ((AppCompatActivity)activity).getSupportActionBar().getTitle());
		RecyclerView list = activity.findViewById(R.id.recycler);
		// Only the rows the RecyclerView has laid out as children are printed, not every item in
		// its adapter.
		for (int i = 0; i < list.getChildCount(); i++) {
			System.out.println("Row " + (i + 1) + ": "
					+ ((TextView)list.getChildAt(i).findViewById(android.R.id.text1)).getText());
		}
		View window = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, so its pixel size follows the
		// configured width, height and density.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
				Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			// PNG is lossless, so the quality value of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screen.png");
	}
}
