/*
 * Plain record for one playable audio entry; Playlist stores these and matches them by audio_id.
 */
package com.milelio.fenghuangting.ui.bean;

public class AudioInfo {
	public String audio_id = "", name = "", duration = "", path = "",
			title_name = "", id = "";
	public int type, number;
	public String price;

	@Override
	public String toString() {
		return "AudioInfo [audio_id=" + audio_id + ", name=" + name
				+ ", duration=" + duration + ", path=" + path + "]";
	}

}
