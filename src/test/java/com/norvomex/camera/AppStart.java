/*
 * A single test that brings the app up the way the launcher would, then lays out the shown tab's
 * window and walks its view tree. start finds the launcher activity through the package manager
 * and the shown activity through the tab's intent, so neither class is named in the code.
 * printTexts then goes through the laid-out tree depth first.
 */
package com.norvomex.camera;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

import java.io.FileOutputStream;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of starting the app (README: the start command): starts the manifest's launcher
 * activity, then the activity of the selected tab (Robolectric's TabHost records tab intents but
 * starts no child), writes a screenshot to target/ (where Robolectric's native graphics runs: the
 * pom's start-screenshot profile) and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		List<ResolveInfo> found = pm.queryIntentActivities(launch, 0);
		// The first activity that answers the launcher intent is taken, and the intent's component
		// then names the class to load.
		launch.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
		Activity main = Robolectric.buildActivity(Activity.class.getClassLoader()
				.loadClass(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		// Robolectric's TabActivity hands out its own TabHost, which records the tabs added to it.
		TabHost tabHost = ((TabActivity) main).getTabHost();
		// The current tab spec's content is an intent, which is built into its own activity here.
		Intent tab = shadowOf(shadowOf(tabHost).getCurrentTabSpec()).getContentAsIntent();
		Activity shown = Robolectric.buildActivity(Activity.class.getClassLoader()
				.loadClass(tab.getComponent().getClassName()).asSubclass(Activity.class), tab)
				.setup().get();
		// Idling runs the work the activities posted during setup before the tree is measured.
		shadowOf(android.os.Looper.getMainLooper()).idle();

		View root = shown.getWindow().getDecorView();
		// There is no real screen to size the window, so measure and layout are called by hand
		// with EXACTLY specs.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		String shot = "no screenshot: Robolectric's native graphics is not on this machine";
		// Only native graphics draws real pixels; in any other mode the message above stays and no
		// file is written.
		if (ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE) {
			Bitmap bmp = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bmp));
			try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
				bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			shot = "screenshot target/start-screen.png";
		}
		System.out.println("Started " + main.getClass().getSimpleName() + ", tab "
				+ tabHost.getCurrentTabTag() + ": " + shown.getClass().getSimpleName() + " (" + shot + ")");
		printTexts(root);
	}

	private static void printTexts(View v) {
		// An invisible or gone view is skipped together with all its children.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons are TextViews, so their labels print too. An ImageView prints its resource id
		// name only when it has an id.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("  " + ((TextView) v).getText());
		} else if (v instanceof ImageView && v.getId() != View.NO_ID) {
			System.out.println("  [" + v.getResources().getResourceEntryName(v.getId()) + "]");
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				printTexts(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
