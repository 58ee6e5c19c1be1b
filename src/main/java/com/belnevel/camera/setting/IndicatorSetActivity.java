/*
 * Reuses the whole environment mode screen, changing only its message codes, values, title and set
 * payload.
 */
package com.belnevel.camera.setting;

import com.norvomex.camera.R;

/**
 * Screen for the camera's status light (0 off, 1 on): the environment mode screen with the light's
 * get (0xF212) and set (0xF210) messages on channel 0. Set payload: channel int (0) at 0, state
 * byte at 4.
 */
public class IndicatorSetActivity extends EnvironmentModeSetActivity {

	/**
	 * These assignments run before onCreate, so the inherited screen uses them from the start.
	 */
	public IndicatorSetActivity() {
		setReq = 0xF210;
		setResp = 0xF211;
		getReq = 0xF212;
		getResp = 0xF213;
		valuesId = R.array.scr_indicator_states;
		titleId = R.string.scr_indicator_title;
	}

	@Override
	protected byte[] setPayload(int state) {
		byte[] req = new byte[8];
		req[4] = (byte) state;
		return req;
	}
}
