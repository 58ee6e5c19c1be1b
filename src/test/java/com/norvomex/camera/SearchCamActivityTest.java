/*
 * Robolectric tests for adding a camera through the LAN search, and for the eight-camera limit of
 * the add menu. Each test makes camera folders under a temporary root through Cams, opens the
 * search the way a user does (add menu, then the local-network button) and waits for the
 * background search to fill the list or show the empty result. The application's cameraList is
 * shared state that tests fill before any screen opens, because it decides how found rows are
 * drawn and whether the menu lets the user add another camera.
 */
package com.norvomex.camera;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norvomex.camera.camera.MyCamera;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchCamActivityTest {

	/**
	 * A second UID besides Cams.UID, so one found camera is already added and one is new.
	 */
	private static final String OTHER = "TESTCAM0000000000002";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Opens the LAN search from the add menu and runs its first search. */
	private SearchCamActivity openSearch() {
		// Starting from the add menu checks that its button leads to the search, and gives the
		// search exactly the intent the menu builds.
		WayOfAddCamActivity way = Robolectric.buildActivity(WayOfAddCamActivity.class).setup().get();
		((Button) way.findViewById(R.id.way_local_network)).performClick();
		Intent intent = shadowOf(way).getNextStartedActivity();
		assertEquals(SearchCamActivity.class.getName(), intent.getComponent().getClassName());
		SearchCamActivity search = Robolectric.buildActivity(SearchCamActivity.class, intent).setup().get();
		ListView list = search.findViewById(R.id.caream_list);
		// The search runs off the main thread, so assertions would race it without this wait. It
		// ends when rows appear or when the empty-result view shows, so both found and not-found
		// tests can use it.
		Cams.waitFor(() -> list.getAdapter().getCount() > 0 || search.findViewById(R.id.result).isShown());
		return search;
	}

	private static TextView row(ListView list, int i, int id) {
		// The ListView has no drawn children until populateItems lays out the adapter's rows, so
		// getChildAt would otherwise return null.
		shadowOf(list).populateItems();
		return (TextView) list.getChildAt(i).findViewById(id);
	}

	/** The cameras found are listed, an added one greyed; a tap opens the add screen with its UID. */
	@Test
	public void foundCamerasListedAndTapOpensAddScreen() throws Exception {
		Cams.camera(tmp.getRoot(), Cams.UID, "password=a");
		Cams.camera(tmp.getRoot(), OTHER, "password=b");
		CamApplication app = (CamApplication) RuntimeEnvironment.getApplication();
		// Listing Cams.UID as already added is what makes row 0 draw in the secondary grey while
		// the new camera in row 1 stays black.
		app.cameraList.add(new MyCamera("Garden", Cams.UID, "admin", "a", app));

		SearchCamActivity search = openSearch();

		ListView list = search.findViewById(R.id.caream_list);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.GONE, search.findViewById(R.id.result).getVisibility());
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(Cams.UID, row(list, 0, R.id.bm_caream_name).getText().toString());
		assertEquals("127.0.0.1", row(list, 0, R.id.bm_caream_ip).getText().toString());
		assertEquals(search.getResources().getColor(android.R.color.secondary_text_dark),
				row(list, 0, R.id.bm_caream_name).getCurrentTextColor());
		assertEquals(OTHER, row(list, 1, R.id.bm_caream_name).getText().toString());
		assertEquals(Color.BLACK, row(list, 1, R.id.bm_caream_name).getCurrentTextColor());

		// Tapping the new camera must start AddCamActivity with its UID filled in and finish the
		// search screen.
		shadowOf(list).performItemClick(1);
		Intent next = shadowOf(search).getNextStartedActivity();
		assertEquals(AddCamActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(search.isFinishing());
		AddCamActivity add = Robolectric.buildActivity(AddCamActivity.class, next).setup().get();
		assertEquals(OTHER, ((EditText) add.findViewById(R.id.cam_uid)).getText().toString());
	}

	/** Nothing found shows the message; the refresh button searches again. */
	@Test
	public void emptySearchShowsMessageUntilRefreshFindsCamera() throws Exception {
		// Nothing is created under the root before the first search, so it must end with the
		// empty-result view.
		System.setProperty("camera.dir", tmp.getRoot().getAbsolutePath());
		SearchCamActivity search = openSearch();
		assertEquals(View.VISIBLE, search.findViewById(R.id.result).getVisibility());
		assertEquals(View.GONE, search.findViewById(R.id.caream_list).getVisibility());

		// The camera folder appears only after the first search, so a listed row proves the
		// refresh button searched again.
		Cams.camera(tmp.getRoot(), Cams.UID, "password=a");
		search.findViewById(R.id.right_bt).performClick();
		Cams.waitFor(() -> !search.findViewById(R.id.result).isShown());
		ListView list = search.findViewById(R.id.caream_list);
		assertEquals(View.GONE, search.findViewById(R.id.result).getVisibility());
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(Cams.UID, row(list, 0, R.id.bm_caream_name).getText().toString());
	}

	/** With eight cameras the add menu refuses each way of adding with a message. */
	@Test
	public void addMenuRefusesNinthCamera() {
		CamApplication app = (CamApplication) RuntimeEnvironment.getApplication();
		// UIDs "TESTCAM000000000001" + i give eight distinct cameras for i from 0 to 7, which
		// reaches the limit.
		for (int i = 0; i < 8; i++) {
			app.cameraList.add(new MyCamera("c" + i, "TESTCAM000000000001" + i, "admin", "a", app));
		}
		WayOfAddCamActivity way = Robolectric.buildActivity(WayOfAddCamActivity.class).setup().get();
		for (int id : new int[] { R.id.way_qrcode, R.id.way_input, R.id.way_local_network,
				R.id.way_key_configuration }) {
			// Reset per button, so each assertion reads the toast of this click and not one left
			// from the previous button.
			ShadowToast.reset();
			way.findViewById(id).performClick();
			assertEquals(way.getString(R.string.maxNumber), ShadowToast.getTextOfLatestToast());
			// A null next activity shows the refused button started no screen.
			assertNull(shadowOf(way).getNextStartedActivity());
		}
	}
}
