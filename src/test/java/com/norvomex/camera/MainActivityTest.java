/*
 * Checks that the main screen starts on the Camera tab and that each of the four radio buttons
 * shows its own tab. After every step, the shown tab's tag and content activity must match, and
 * only the matching radio button is checked and drawn in the selected colour, with all others
 * white.
 */
package com.norvomex.camera;

import android.graphics.Color;
import android.widget.RadioButton;
import android.widget.TabHost;

import com.belnevel.camera.sd.EventListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * The text colour of the checked radio button.
	 */
	private static final int SELECTED = Color.rgb(22, 149, 230);

	/** The app opens on the Camera tab; each radio button shows its tab and alone is marked. */
	@Test
	public void radioButtonsSwitchTheFourTabs() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TabHost tabs = main.getTabHost();
		int[] radios = { R.id.radio_camera, R.id.radio_event, R.id.radio_record, R.id.radio_more };
		String[] tags = { "camera", "media", "record", "more" };
		Class<?>[] screens = { CamListActivity.class, PhoneMediaInfo.class, EventListActivity.class,
				MoreActivity.class };
		// -1 checks the starting state without a click; the rest click the tabs out of order, so
		// each switch leaves a different tab.
		int[] order = { -1, 3, 1, 2, 0 };
		for (int k : order) {
			int shown = k < 0 ? 0 : k;
			if (k >= 0) {
				((RadioButton) main.findViewById(radios[k])).performClick();
			}
			assertEquals(tags[shown], tabs.getCurrentTabTag());
			// Reads the activity class from the current tab's content intent.
			assertEquals(screens[shown].getName(), shadowOf(shadowOf(tabs).getCurrentTabSpec())
					.getContentAsIntent().getComponent().getClassName());
			for (int i = 0; i < radios.length; i++) {
				RadioButton r = (RadioButton) main.findViewById(radios[i]);
				// The tag is the failure message, so a failure names the radio button that is
				// wrong.
				assertEquals(tags[i], i == shown, r.isChecked());
				assertEquals(tags[i], i == shown ? SELECTED : Color.WHITE, r.getCurrentTextColor());
			}
		}
	}
}
