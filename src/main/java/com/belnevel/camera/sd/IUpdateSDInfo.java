/*
 * Single callback with no arguments; the implementer rereads whatever it shows.
 */
package com.belnevel.camera.sd;

/**
 * Told by the live view after a snapshot or a recording, so a screen showing the saved media can
 * refresh.
 */
public interface IUpdateSDInfo {
	void updateView();
}
