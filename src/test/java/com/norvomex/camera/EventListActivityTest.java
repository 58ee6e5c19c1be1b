/*
 * Tests the Record tab's camera list with two cameras: one has a camera folder and comes online,
 * the other has none and stays offline. It checks the row count, that a recycled row does not keep
 * the previous camera's snapshot, that tapping the offline camera only shows a toast, and that
 * tapping the online one starts the detail screen with its UID. It also checks that opening a
 * camera changes the unread counts kept by Utils.writeAndGetInShared.
 */
package com.norvomex.camera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belnevel.camera.sd.EventListActivity;
import com.norvomex.camera.camera.MyCamera;
import com.norvomex.camera.util.Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EventListActivityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The Record tab lists the cameras; an online one opens its SD browser and clears its
	 * unread count from the total, an offline one only says so.
	 */
	@Test
	public void onlineCameraOpensSdBrowserOfflineOneSaysSo() throws Exception {
		// Only Porch's UID gets a folder; Yard's does not, which is why Yard is expected offline.
		Cams.camera(tmp.getRoot(), Cams.UID, "password=secret");
		CamApplication app = (CamApplication) RuntimeEnvironment.getApplication();
		String[][] cams = { { "Porch", Cams.UID }, { "Yard", "TESTCAM0000000000009" } };
		for (String[] c : cams) {
			MyCamera camera = new MyCamera(c[0], c[1], "admin", "secret", app);
			app.cameraList.add(camera);
			camera.connect(c[1]);
			camera.start(0, "admin", "secret");
		}
		// Waits on both statuses because each camera answers on its own thread.
		Cams.waitFor(() -> app.cameraList.get(0).exportStatus().equals("online")
				&& app.cameraList.get(1).exportStatus().equals("offline"));
		// Only Porch gets a snapshot, so any snapshot on Yard's row can only come from recycling.
		Bitmap snap = app.cameraList.get(0).snapshot = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		// Sets Porch's count and the total up front; the assertions at the end read them back
		// after Porch is opened.
		Utils.writeAndGetInShared(Cams.UID, app, 3, 2);
		Utils.writeAndGetInShared(null, app, 4, 5);
		EventListActivity events = Robolectric.buildActivity(EventListActivity.class).setup().get();
		ListView list = (ListView) events.findViewById(R.id.lstEventList);
		assertEquals(2, list.getAdapter().getCount());
		// Yard, with no snapshot, on Porch's recycled row shows no Porch snapshot
		android.view.View yard = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);
		assertEquals("Yard", ((TextView) yard.findViewById(R.id.bm_caream_name)).getText().toString());
		assertNotSame(snap, ((BitmapDrawable) ((ImageView) yard.findViewById(R.id.image)).getDrawable()).getBitmap());

		// Tapping the offline camera shows a toast with its name and starts nothing.
		list.performItemClick(yard, 1, 1);
		assertEquals("Yard is offline", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(events).getNextStartedActivity());

		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent next = shadowOf(events).getNextStartedActivity();
		assertEquals(EventListDetailActivity3.class.getName(), next.getComponent().getClassName());
		// The detail screen is told which camera to show through the dev_uid extra.
		assertEquals(Cams.UID, next.getStringExtra("dev_uid"));
		// total 5 less Porch's 2, and Porch's own count is 0
		assertEquals(3, Utils.writeAndGetInShared(null, app, 5, 0));
		assertEquals(3, Utils.writeAndGetInShared(Cams.UID, app, 5, 0));
	}
}
