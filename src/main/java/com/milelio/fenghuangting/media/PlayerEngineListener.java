/*
 * Callbacks through which the player engine reports selection, start, pause, stop, progress and
 * stream errors to its single listener.
 */
package com.milelio.fenghuangting.media;

import com.milelio.fenghuangting.ui.bean.Playlist;

public interface PlayerEngineListener {
	public void onTrackBuffering(int probability);
	public void onTrackPause();
	public void onTrackStop();
	public void onTrackStart();
	public void onTrackChanged(Playlist track);
	public void onSelected(int position);
	public void onTrackProgress(int progress, int total);
	public void onTrackStreamError(int what);
}
