/*
 * Keeps one playing id string, empty until set, in a lazily created instance shared by all
 * callers.
 */
package com.milelio.fenghuangting.logic;

public class MusicSceneRecoverManager {
	private static MusicSceneRecoverManager instance;
	private String playingId = "";

	private MusicSceneRecoverManager() {

	}

	public static MusicSceneRecoverManager getInstance() {
		if (instance == null) {
			instance = new MusicSceneRecoverManager();
		}
		return instance;
	}

	public void setPlayingId(String id) {
		playingId = id;
	}

	public String getPlayingId() {
		return playingId;
	}
}
