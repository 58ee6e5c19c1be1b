/*
 * One end-to-end test of the live view. A red PNG in the camera folder is the camera's frame, and
 * the camera's own printed lines are captured by swapping System.out. The test opens the live view
 * from the camera list and waits for the frame, takes a snapshot and records a video into the
 * camera's media folder, then sends moves, flip and mirror and counts the lines the camera prints.
 * Finally it destroys the screen and checks the kept snapshot and the Media tab counts. stdout is
 * restored in finally, even when an assertion fails.
 */
package com.norvomex.camera;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norvomex.camera.camera.MyCamera;
import com.norvomex.camera.db.DatabaseManager;
import com.norvomex.camera.util.Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LiveViewActivityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * An 8×8 solid-colour PNG, which is lossless, so the frame shown keeps its exact colour.
	 */
	private static byte[] png(int color) {
		Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** The frame's colour, allowing for JPEG's loss. */
	private static boolean red(Bitmap b) {
		// Reads one pixel and allows a margin per channel, because saved files may be lossy.
		int p = b.getPixel(1, 1);
		return Color.red(p) > 200 && Color.green(p) < 50 && Color.blue(p) < 50;
	}

	private static int count(ByteArrayOutputStream out, String line) {
		// Splitting with limit -1 keeps trailing empty pieces, so every occurrence is counted even
		// at the very end. For example, two matching lines at the end give three pieces, and three
		// minus one is two.
		return out.toString().split(line, -1).length - 1;
	}

	/**
	 * The camera cell opens the live view, which shows the camera's frames; snapshot and
	 * record save under P2PCam (the Media tab counts them); arrows, flip and mirror reach the camera;
	 * leaving keeps the last frame as the camera's snapshot.
	 */
	@Test
	public void liveViewShowsSavesMovesAndKeepsLastFrame() throws Exception {
		// Saving needs mounted external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File cam = Cams.camera(tmp.getRoot(), Cams.UID, "password=secret");
		Cams.file(cam, "live/frame.png", png(Color.RED));
		CamApplication app = (CamApplication) RuntimeEnvironment.getApplication();
		MyCamera camera = Cams.online(app, "Porch", "secret");
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush on, so printed lines are in the buffer as soon as the camera prints them.
		System.setOut(new PrintStream(out, true));
		try {
			CamListActivity list = Robolectric.buildActivity(CamListActivity.class).setup().get();
			// Tapping the first camera cell starts the live view, which the test then builds from
			// the captured intent.
			list.findViewById(R.id.Layout_addCamOne).performClick();
			Intent next = shadowOf(list).getNextStartedActivity();
			assertEquals(LiveViewActivity.class.getName(), next.getComponent().getClassName());
			ActivityController<LiveViewActivity> c = Robolectric.buildActivity(LiveViewActivity.class, next).setup();
			LiveViewActivity live = c.get();
			ImageView video = (ImageView) live.findViewById(R.id.live_video);
			// The frame arrives from the camera's thread.
			Cams.waitFor(() -> video.getDrawable() != null);
			// An exact match here; saved files are checked with the tolerant red().
			assertEquals(Color.RED, ((BitmapDrawable) video.getDrawable()).getBitmap().getPixel(1, 1));
			assertEquals("Porch", ((TextView) live.findViewById(R.id.title)).getText().toString());
			assertEquals("online", ((TextView) live.findViewById(R.id.live_status)).getText().toString());

			live.onSnapshot(null);
			assertEquals(live.getString(R.string.tips_snapshot_ok), ShadowToast.getTextOfLatestToast());
			// The media folder is the camera name, "UID_" and the UID, under P2PCam.
			File media = new File(Environment.getExternalStorageDirectory(), "P2PCam/PorchUID_" + Cams.UID);
			// Photos go into a folder named by Utils.getddMMyyyy for the current day.
			File[] photos = new File(media, "photo/" + Utils.getddMMyyyy()).listFiles();
			assertEquals(1, photos.length);
			assertTrue(red(BitmapFactory.decodeFile(photos[0].getPath())));

			Button record = (Button) live.findViewById(R.id.live_record);
			// The first press starts recording and the button switches to its stop label.
			live.onRecord(record);
			assertEquals(live.getString(R.string.scr_live_stop), record.getText().toString());
			File[] videos = new File(media, "vedio").listFiles();
			assertEquals(1, videos.length);
			// The video name is fourteen digits and ".mp4".
			assertTrue(videos[0].getName().matches("\\d{14}\\.mp4"));
			// Waits until data has been written into the file.
			Cams.waitFor(() -> videos[0].length() > 0);
			// Waits until Utils.getFileNameWithTime(2) no longer gives the recording's own name
			// before stopping.
			Cams.waitFor(() -> !Utils.getFileNameWithTime(2).equals(videos[0].getName()));
			// The second press stops recording; the file is then reported to the media store with
			// its absolute path in DATA.
			live.onRecord(record);
			List<ShadowContentResolver.InsertStatement> inserts = shadowOf(live.getContentResolver()).getInsertStatements();
			assertEquals("the media store gets the recorded file", videos[0].getAbsolutePath(),
					inserts.get(inserts.size() - 1).getContentValues().getAsString(MediaStore.Video.Media.DATA));
			assertEquals(live.getString(R.string.tips_record_stop), ShadowToast.getTextOfLatestToast());
			assertEquals(live.getString(R.string.scr_live_record), record.getText().toString());
			// The recorded file decodes to a red image, so it holds the camera's frame.
			assertTrue(red(BitmapFactory.decodeFile(videos[0].getPath())));

			live.onLeft(null);
			live.onRight(null);
			live.onUp(null);
			live.onDown(null);
			// Lets 250 ms of main-looper time pass after the four arrows, before flip and mirror.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			live.onFlip(null);
			live.onMirror(null);
			String got = "camera " + Cams.UID + " got 0x";
			// Waits for eight lines with one code and two with another, matched on the full line
			// that names this camera.
			Cams.waitFor(() -> count(out, got + "1001\n") == 8 && count(out, got + "370\n") == 2);

			// Leaving the screen keeps the last frame as the camera's snapshot and saves it in the
			// snapshot table.
			c.pause().stop().destroy();
			assertTrue(red(app.selectedCamera.snapshot));
			Cursor row = new DatabaseManager(live).getReadableDatabase().query("snapshot",
					new String[] { "file_path" }, "dev_uid = ?", new String[] { Cams.UID }, null, null, null);
			assertTrue(row.moveToFirst());
			assertTrue(red(BitmapFactory.decodeFile(row.getString(0))));
			row.close();

			// The Media tab counts the one video and one photo just saved.
			PhoneMediaInfo media2 = Robolectric.buildActivity(PhoneMediaInfo.class).setup().get();
			ListView rows = (ListView) media2.findViewById(R.id.media_info_list);
			android.view.View row0 = rows.getAdapter().getView(0, null, rows);
			assertEquals("Videos (1)", ((TextView) row0.findViewById(R.id.media_info_vedio)).getText().toString());
			assertEquals("Photos (1)", ((TextView) row0.findViewById(R.id.media_info_photo)).getText().toString());
		} finally {
			System.setOut(stdout);
		}
	}
}
