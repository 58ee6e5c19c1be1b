/*
 * Tests the Media tab and the screens it opens, using a media folder built on external storage.
 * mediaTab() registers only Porch in the application and lays out a video and photos over two
 * days, plus a folder for an unknown camera, a folder without the "UID_" pattern and a plain file
 * among the day folders. openPorch() taps the only row and builds the camera's media screen from
 * the captured intent. The tests check counts, video time, play, share and delete, photo grouping
 * by day, the photo viewer's browsing and deleting, and deleting by a held touch in the grid.
 */
package com.norvomex.camera;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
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
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Porch's media folder as the live view leaves it: a video and photos of two days. */
	private File folder;

	/**
	 * Writes a solid 8×8 JPEG at folder/day/name; it is also used for the video file, so every
	 * item has an image to show.
	 */
	private File photo(String day, String name, int color) throws Exception {
		Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return Cams.file(folder, day + "/" + name, out.toByteArray());
	}

	private static boolean shows(ImageView v, int color) {
		// Allows 40 per channel, because JPEG does not keep colours exactly.
		int p = ((BitmapDrawable) v.getDrawable()).getBitmap().getPixel(1, 1);
		return Math.abs(Color.red(p) - Color.red(color)) < 40 && Math.abs(Color.green(p) - Color.green(color)) < 40
				&& Math.abs(Color.blue(p) - Color.blue(color)) < 40;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static View row(AdapterView<?> list, int position) {
		// A fresh view with no convertView, so nothing is carried over from an earlier row.
		return list.getAdapter().getView(position, null, list);
	}

	/** Confirms the latest "delete?" dialog. */
	private static void confirm() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The positive button's action arrives through the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The Media tab with Porch's folder, and the camera screen its row opens. */
	private PhoneMediaActivity openPorch(PhoneMediaInfo info) throws Exception {
		ListView rows = (ListView) info.findViewById(R.id.media_info_list);
		// Row 0 is Porch, the only camera row.
		rows.performItemClick(row(rows, 0), 0, 0);
		Intent next = shadowOf(info).getNextStartedActivity();
		assertEquals(PhoneMediaActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(PhoneMediaActivity.class, next).setup().get();
	}

	private PhoneMediaInfo mediaTab() throws Exception {
		CamApplication app = (CamApplication) RuntimeEnvironment.getApplication();
		// Only Porch is known, so the other camera's folder gets no row.
		app.cameraList.add(new MyCamera("Porch", Cams.UID, "admin", "secret", app));
		File p2p = new File(Environment.getExternalStorageDirectory(), "P2PCam");
		folder = new File(p2p, "PorchUID_" + Cams.UID);
		// The video's name is a yyyyMMddHHmmss timestamp, which the video list turns into its
		// shown time.
		photo("vedio", "20240102083000.mp4", Color.GRAY);
		photo("photo/01-02-2024", "IMG_1.jpg", Color.RED);
		photo("photo/01-02-2024", "IMG_2.jpg", Color.GREEN);
		photo("photo/02-02-2024", "IMG_3.jpg", Color.BLUE);
		// A folder for a UID with no camera in the list, a folder without the "UID_" pattern, and
		// a plain file beside the day folders; the counts below show all three are skipped.
		Cams.file(p2p, "GoneUID_TESTCAM0000000000009/vedio/20240101000000.mp4", new byte[1]);
		Cams.file(p2p, "Other/x", new byte[1]);
		Cams.file(folder, "photo/x", new byte[1]);
		return Robolectric.buildActivity(PhoneMediaInfo.class).setup().get();
	}

	/**
	 * The Media tab lists one row per known camera with its counts (other folders and plain
	 * files beside the day folders passed over); the camera's videos show their time, play, share
	 * and delete; a folder can be deleted.
	 */
	@Test
	public void mediaTabListsCountsPlaysSharesAndDeletes() throws Exception {
		PhoneMediaInfo info = mediaTab();
		ListView rows = (ListView) info.findViewById(R.id.media_info_list);
		assertEquals(1, rows.getAdapter().getCount());
		View row = row(rows, 0);
		assertEquals("Camera: Porch", text(row, R.id.media_info_name));
		assertEquals("Videos (1)", text(row, R.id.media_info_vedio));
		// Three photos over two days; the plain file in the photo folder is not counted.
		assertEquals("Photos (3)", text(row, R.id.media_info_photo));

		PhoneMediaActivity media = openPorch(info);
		// The video list is shown and the photo list hidden.
		media.findViewById(R.id.vedio_show).performClick();
		ListView videos = (ListView) media.findViewById(R.id.vedio_List);
		assertEquals(View.VISIBLE, videos.getVisibility());
		assertEquals(View.GONE, media.findViewById(R.id.photo_List).getVisibility());
		View video = row(videos, 0);
		// The name shows as dd/MM/yyyy HH:mm:ss.
		assertEquals("02/01/2024 08:30:00", text(video, R.id.vedio_adapter_Type));
		assertEquals(Cams.UID, text(video, R.id.vedio_adapter_UID));
		assertNotNull(((ImageView) video.findViewById(R.id.vedio_adapter_image)).getDrawable());
		File file = new File(folder, "vedio/20240102083000.mp4");

		// A tap plays the file: VideoPlayer gets its absolute path in the "uri" extra and stays
		// open.
		videos.performItemClick(video, 0, 0);
		Intent play = shadowOf(media).getNextStartedActivity();
		assertEquals(file.getAbsolutePath(), play.getStringExtra("uri"));
		assertFalse(Robolectric.buildActivity(VideoPlayer.class, play).setup().get().isFinishing());

		video.findViewById(R.id.share).performClick();
		// Share starts a chooser; the actual send intent is inside it as EXTRA_INTENT and carries
		// the file's URI.
		Intent share = shadowOf(media).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(Uri.fromFile(file), share.getParcelableExtra(Intent.EXTRA_STREAM));

		// A long press asks first; only after confirming is the file gone and the list empty.
		videos.getOnItemLongClickListener().onItemLongClick(videos, video, 0, 0);
		confirm();
		assertFalse(file.exists());
		assertEquals(0, videos.getAdapter().getCount());

		// A long press on the camera row deletes the whole media folder and removes the row.
		rows.getOnItemLongClickListener().onItemLongClick(rows, row, 0, 0);
		confirm();
		assertFalse(folder.exists());
		assertEquals(0, rows.getAdapter().getCount());
	}

	/**
	 * Photos are grouped by day; a tapped photo opens PhotoSee at that photo; PhotoSee
	 * browses and deletes the photo shown; the day's grid deletes too.
	 */
	@Test
	public void photosByDayOpenPhotoSeeAtThePhotoTapped() throws Exception {
		PhoneMediaActivity media = openPorch(mediaTab());
		ListView days = (ListView) media.findViewById(R.id.photo_List);
		// Two day rows; their order is not fixed, so the loop finds the day by its text.
		assertEquals(2, days.getAdapter().getCount());
		View day = row(days, 0);
		for (int i = 1; !text(day, R.id.theDay).equals("01-02-2024"); i++) {
			day = row(days, i);
		}
		GridView grid = (GridView) day.findViewById(R.id.photo_grid);
		assertEquals(2, grid.getAdapter().getCount());
		// Position 1 of that day's grid is the green photo.
		View green = row(grid, 1);
		assertTrue(shows((ImageView) green.findViewById(R.id.photo_icon), Color.GREEN));

		// Tapping a photo opens the photo viewer at that photo, not at the first one.
		green.findViewById(R.id.photo_icon).performClick();
		PhotoSee see = Robolectric.buildActivity(PhotoSee.class, shadowOf(media).getNextStartedActivity())
				.setup().get();
		ImageView shown = (ImageView) see.findViewById(R.id.see_show_img);
		assertTrue(shows(shown, Color.GREEN));
		AdapterView<?> gallery = (AdapterView<?>) see.findViewById(R.id.see_gallery);
		// Position 2 of the gallery holds the red photo.
		gallery.performItemClick(null, 2, 2);
		assertTrue(shows(shown, Color.RED));
		// A long press deletes the photo being shown and then shows the green one.
		shown.performLongClick();
		confirm();
		assertFalse(new File(folder, "photo/01-02-2024/IMG_1.jpg").exists());
		assertTrue(new File(folder, "photo/01-02-2024/IMG_2.jpg").exists());
		assertTrue(shows(shown, Color.GREEN));

		// a held touch on the photo in the list on screen asks to delete and opens no viewer
		for (int i = 0; !text(day = days.getChildAt(i), R.id.theDay).equals("01-02-2024"); i++) {
		}
		// Uses the laid-out child views, not fresh ones, so the touch goes through the listeners
		// attached on screen.
		View icon = ((GridView) day.findViewById(R.id.photo_grid)).getChildAt(1).findViewById(R.id.photo_icon);
		long t = SystemClock.uptimeMillis();
		// The down event, held for a second of main-looper time, triggers the long press before
		// the up event.
		icon.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		icon.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 1, 1, 0));
		confirm();
		// The held touch deletes but does not also count as a tap that opens the viewer.
		assertNull(shadowOf(media).getNextStartedActivity());
		assertFalse(new File(folder, "photo/01-02-2024/IMG_2.jpg").exists());
		// The grid from the earlier row view also reports one photo, so its adapter sees the
		// deletion.
		assertEquals(1, grid.getAdapter().getCount());
	}
}
