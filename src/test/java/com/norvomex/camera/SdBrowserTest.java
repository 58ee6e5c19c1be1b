/*
 * Exercises a camera's SD card browser. open() builds a fake card, brings a camera online with
 * Cams.online, opens EventListActivity and taps its first camera to reach
 * EventListDetailActivity3. The camera answers on its own thread, so list checks go through shows,
 * which polls with Cams.waitFor. Downloads are checked through files under external storage and
 * the camera's mRID, which must be -1 once no RDT channel is kept.
 */
package com.norvomex.camera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belnevel.camera.sd.EventListActivity;
import com.norvomex.camera.camera.MyCamera;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SdBrowserTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The camera's card: sd/video holds a day folder and 11 videos (v08 of 1.5 MB), sd/picture two pictures. */
	private File sd;
	/**
	 * The fields below are set only by open(), so each test calls it first.
	 */
	private CamApplication app;
	private EventListDetailActivity3 browser;
	private ListView list;

	/** Opens the SD browser of an online camera as the Record tab does. */
	private void open() throws Exception {
		// The browser lists the camera folder's "sd" subfolder as /mnt/sd/, and a delete there
		// removes the file on disk.
		File cam = Cams.camera(tmp.getRoot(), Cams.UID, "password=secret");
		sd = new File(cam, "sd");
		Cams.file(sd, "video/20240101/20240101083000.avi", new byte[] { 1 });
		// i from 0 to 10 makes 11 videos, v00 to v10. v08 has 1536 * 1024 bytes, which shows as
		// "1.50/1.50 MB"; the rest have one byte.
		for (int i = 0; i <= 10; i++) {
			Cams.file(sd, String.format("video/v%02d.avi", i), new byte[i == 8 ? 1536 * 1024 : 1]);
		}
		// A red 8 by 8 JPEG; the picture test later checks that a pixel is red.
		Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.RED);
		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 90, jpg);
		Cams.file(sd, "picture/p1.jpg", jpg.toByteArray());
		Cams.file(sd, "picture/p2.jpg", jpg.toByteArray());
		app = (CamApplication) RuntimeEnvironment.getApplication();
		MyCamera camera = Cams.online(app, "Porch", "secret");
		EventListActivity events = Robolectric.buildActivity(EventListActivity.class).setup().get();
		ListView cams = (ListView) events.findViewById(R.id.lstEventList);
		// Taps position 0, the first camera, which starts the browser.
		cams.performItemClick(null, 0, 0);
		browser = Robolectric.buildActivity(EventListDetailActivity3.class,
				shadowOf(events).getNextStartedActivity()).setup().get();
		list = (ListView) browser.findViewById(R.id.list);
	}

	/** Waits until the list shows these names (the camera answers on its own thread). */
	private void shows(String... expected) {
		// The adapter is null until the camera's first answer, so both checks are needed.
		Cams.waitFor(() -> list.getAdapter() != null && Arrays.equals(expected, names()));
	}

	private String[] names() {
		String[] names = new String[list.getAdapter().getCount()];
		for (int i = 0; i < names.length; i++) {
			names[i] = ((TextView) row(i).findViewById(R.id.item_name)).getText().toString();
		}
		return names;
	}

	private View row(int i) {
		// A null convertView inflates a fresh row each call. Views read from it are not the ones
		// on screen, but clicks on them still reach the adapter's listeners.
		return list.getAdapter().getView(i, null, list);
	}

	private String text(int id) {
		return ((TextView) browser.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		browser.findViewById(id).performClick();
	}

	/** Folders, pages of 10, back, the pictures/videos menu and delete. */
	@Test
	public void browsesFoldersPagesAndDeletes() throws Exception {
		open();
		// A page holds 10 rows: the folder first, then nine videos. v09 and v10 fall on page 1.
		String[] page0 = { "20240101/", "v00.avi", "v01.avi", "v02.avi", "v03.avi", "v04.avi", "v05.avi",
				"v06.avi", "v07.avi", "v08.avi" };
		shows(page0);
		list.performItemClick(row(0), 0, 0);
		shows("20240101083000.avi");
		assertEquals("/mnt/sd/video/20240101/", text(R.id.dir));
		click(R.id.back);
		assertEquals("/mnt/sd/video/", text(R.id.dir));
		shows(page0);

		// The index counts pages from 0.
		click(R.id.next);
		shows("v09.avi", "v10.avi");
		assertEquals("1", text(R.id.index));
		// Past the last page a toast appears, yet the index has moved on to 2.
		click(R.id.next);
		Cams.waitFor(() -> "no more files".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("2", text(R.id.index));
		// From 2, two clicks reach 0 and the third leaves it at 0.
		click(R.id.pre);
		click(R.id.pre);
		click(R.id.pre);
		assertEquals("0", text(R.id.index));
		shows(page0);

		// The expected page after deleting v00: page0's rows 2..9 move up to 1..8, and v09 comes
		// up from the next page into the last row.
		String[] deleted = Arrays.copyOf(page0, 10);
		System.arraycopy(page0, 2, deleted, 1, 8);
		deleted[9] = "v09.avi";
		// The right view of row 1 deletes that entry, v00.avi.
		row(1).findViewById(R.id.right).performClick();
		shows(deleted);
		assertFalse(new File(sd, "video/v00.avi").exists());

		// item1806131558 switches to pictures and item1806131559 back to videos, as the dir checks
		// show.
		shadowOf(browser).clickMenuItem(R.id.item1806131558);
		assertEquals("/mnt/sd/picture/", text(R.id.dir));
		shows("p1.jpg", "p2.jpg");
		View p2 = row(1).findViewById(R.id.right);
		assertEquals(View.VISIBLE, p2.getVisibility());
		p2.performClick();
		shows("p1.jpg");
		assertFalse(new File(sd, "picture/p2.jpg").exists());
		shadowOf(browser).clickMenuItem(R.id.item1806131559);
		assertEquals("/mnt/sd/video/", text(R.id.dir));
		// Back on videos, page 0 is read again and still lacks v00.
		shows(deleted);
	}

	/**
	 * A video comes over RDT whole, with its progress shown, and plays; a picture comes
	 * and shows, also when its screen was left before the camera answered.
	 */
	@Test
	public void downloadsVideoWithProgressAndPicture() throws Exception {
		open();
		Cams.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 10);
		// Row 9 of page 0 is v08.avi, the 1.5 MB video.
		list.performItemClick(row(9), 9, 9);
		Intent next = shadowOf(browser).getNextStartedActivity();
		assertEquals("v08.avi", next.getStringExtra("name"));
		ABC_RDT_VideoPlayerActivity player = Robolectric.buildActivity(ABC_RDT_VideoPlayerActivity.class, next)
				.setup().get();
		View video = player.findViewById(R.id.vv1805071455);
		Cams.waitFor(() -> video.getVisibility() == View.VISIBLE);
		// The player saves the video under ItsMycam/Download/CameraVideo with its own name, and it
		// must match the card byte for byte.
		File got = new File(Environment.getExternalStorageDirectory(), "ItsMycam/Download/CameraVideo/v08.avi");
		assertTrue(Arrays.equals(Files.readAllBytes(new File(sd, "video/v08.avi").toPath()),
				Files.readAllBytes(got.toPath())));
		ProgressBar progress = (ProgressBar) player.findViewById(R.id.pb1805071136);
		Cams.waitFor(() -> progress.getProgress() == 100);
		// 1572864 bytes / 1048576 = 1.50, shown with two decimals for both done and total.
		assertEquals("1.50/1.50 MB", ((TextView) player.findViewById(R.id.tv1805071045)).getText().toString());

		shadowOf(browser).clickMenuItem(R.id.item1806131558);
		shows("p1.jpg", "p2.jpg");
		list.performItemClick(row(0), 0, 0);
		// the camera's thread waits in this listener until the picture's screen is left
		CountDownLatch left = new CountDownLatch(1);
		// Blocks the camera's thread in receiveIOCtrlData until left counts down.
		app.selectedCamera.registerIOTCListener(new IRegisterIOTCListener() {
			public void receiveIOCtrlData(Camera c, int ch, int type, byte[] data) {
				try {
					left.await();
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			}

			public void receiveSessionInfo(Camera c, int r) {
			}

			public void receiveChannelInfo(Camera c, int ch, int r) {
			}

			public void receiveFrameData(Camera c, int ch, Bitmap b) {
			}

			public void receiveFrameInfo(Camera c, int ch, long r, int f, int o, int n, int i) {
			}
		});
		app.selectedCamera.sendIOCtrl(0, 0x0330, new byte[4]);
		// The picture's screen is set up, then paused and stopped, before the camera's thread is
		// released, so the picture arrives after the screen was left.
		ImageViewActivity1 image = Robolectric.buildActivity(ImageViewActivity1.class,
				shadowOf(browser).getNextStartedActivity()).setup().pause().stop().get();
		left.countDown();
		ImageView iv = (ImageView) image.findViewById(R.id.iv1805051019);
		Cams.waitFor(() -> iv.getDrawable() instanceof BitmapDrawable);
		// Checked as above 200 rather than 255 to allow for JPEG loss.
		assertTrue(Color.red(((BitmapDrawable) iv.getDrawable()).getBitmap().getPixel(1, 1)) > 200);
		assertEquals(View.GONE, image.findViewById(R.id.pb1805051023).getVisibility());
		assertTrue(new File(Environment.getExternalStorageDirectory(), "ItsMycam/Download/CameraPicture/p1.jpg")
				.isFile());
	}

	/**
	 * A download fails plainly: a video gone from the card says its size is 0 and frees the RDT
	 * channel; with the camera offline neither a video nor a picture is asked for; a picture's
	 * screen left before its channel is open frees the channel.
	 */
	@Test
	public void downloadsFailPlainly() throws Exception {
		open();
		// The picture intent is taken now, but its screen is built later while the camera is
		// offline.
		shadowOf(browser).clickMenuItem(R.id.item1806131558);
		shows("p1.jpg", "p2.jpg");
		list.performItemClick(row(0), 0, 0);
		Intent picture = shadowOf(browser).getNextStartedActivity();
		shadowOf(browser).clickMenuItem(R.id.item1806131559);
		Cams.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 10);
		// With v08 gone from the card, the camera reports size 0.
		assertTrue(new File(sd, "video/v08.avi").delete());
		list.performItemClick(row(9), 9, 9);
		Robolectric.buildActivity(ABC_RDT_VideoPlayerActivity.class, shadowOf(browser).getNextStartedActivity())
				.setup();
		// Both must hold: the toast, and mRID back at -1.
		Cams.waitFor(() -> "Warn, File size is 0".equals(ShadowToast.getTextOfLatestToast())
				&& app.selectedCamera.mRID == -1);
		assertFalse(new File(Environment.getExternalStorageDirectory(), "ItsMycam/Download/CameraVideo/v08.avi")
				.exists());

		app.selectedCamera.disconnect();
		Cams.waitFor(() -> app.selectedCamera.exportStatus().equals("offline"));
		ShadowToast.reset();
		list.performItemClick(row(8), 8, 8);
		Robolectric.buildActivity(ABC_RDT_VideoPlayerActivity.class, shadowOf(browser).getNextStartedActivity())
				.setup();
		// Offline, the video screen shows the warning during setup, so no wait is needed.
		assertEquals(app.getString(R.string.warn_camera_not_ready), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		Robolectric.buildActivity(ImageViewActivity1.class, picture).setup();
		// The picture screen's warning comes later, so it is awaited.
		Cams.waitFor(() -> app.getString(R.string.warn_camera_not_ready).equals(ShadowToast.getTextOfLatestToast()));

		// online again, the picture's screen is left while its download thread is still on its way
		// to open the channel: no channel is kept
		Thread[] download = new Thread[1];
		CountDownLatch left = new CountDownLatch(1);
		// On any thread but the main one, exportStatus records that thread and blocks until left
		// counts down. Main-thread calls pass straight through. This holds the download thread
		// before it opens a channel.
		app.selectedCamera = new MyCamera("Porch", Cams.UID, "admin", "secret", app) {
			@Override
			public String exportStatus() {
				if (Looper.myLooper() != Looper.getMainLooper()) {
					download[0] = Thread.currentThread();
					try {
						left.await();
					} catch (InterruptedException e) {
						throw new AssertionError(e);
					}
				}
				return super.exportStatus();
			}
		};
		app.selectedCamera.connect(Cams.UID);
		app.selectedCamera.start(0, "admin", "secret");
		// The camera must be online before the picture screen is built, or it would only warn.
		Cams.waitFor(() -> app.selectedCamera.exportStatus().equals("online"));
		ActivityController<ImageViewActivity1> image = Robolectric.buildActivity(ImageViewActivity1.class, picture).setup();
		Cams.waitFor(() -> download[0] != null);
		// The screen is destroyed while the download thread is still held.
		image.pause().stop().destroy();
		left.countDown();
		// Joining makes sure the download has finished before mRID is read.
		download[0].join();
		assertEquals(-1, app.selectedCamera.mRID);
	}

	/** Going up drops one folder and keeps the trailing slash. */
	@Test
	public void getLastDirDropsOneFolder() throws Exception {
		open();
		// For example, "/mnt/sd/picture/a/b/" drops "b/" and gives "/mnt/sd/picture/a/".
		String[][] cases = {
				{ "/mnt/sd/video/20240101/", "/mnt/sd/video/" },
				{ "/mnt/sd/picture/a/b/", "/mnt/sd/picture/a/" },
		};
		for (String[] c : cases) {
			assertEquals(c[1], browser.getLastDir(c[0]));
		}
	}
}
