/*
 * Activity that only runs the base onCreate, with no layout or behaviour.
 */
package com.norvomex.camera;

import android.app.Activity;
import android.os.Bundle;

public class VideoPictureActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
