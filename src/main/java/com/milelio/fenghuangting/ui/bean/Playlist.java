/*
 * Ordered list of AudioInfo with a cursor, selected, that the constructor sets to 0; selectNext
 * and selectPrev move it but stop at the ends, so with three items it stays between 0 and 2.
 */
package com.milelio.fenghuangting.ui.bean;

import java.util.ArrayList;

public class Playlist {

	private int selected = -1;

	private ArrayList<AudioInfo> playlist = new ArrayList<AudioInfo>();

	public Playlist() {
		selected = 0;
	}

	public void add(AudioInfo data) {
		playlist.add(data);
	}

	public int size() {
		return playlist == null ? 0 : playlist.size();
	}

	public boolean isEmpty() {
		return playlist.size() == 0;
	}

	public void selectNext() {
		if (!isEmpty()) {
			if (selected < size() - 1)
				selected++;
		}
	}

	public void setSelected(int i) {
		selected = i;
	}

	public int getSelected() {
		return selected;
	}

	public void selectPrev() {
		if (!isEmpty()) {
			if (selected > 0)
				selected--;
		}
	}

	/**
	 * Throws when the list is empty or selected is out of range, since setSelected accepts any
	 * value unchecked.
	 */
	public AudioInfo getSelectedInfo() {
		return playlist.get(selected);
	}

	public boolean isLast() {
		if (selected == size() - 1)
			return true;
		return false;
	}

	/**
	 * Returns the first position whose audio_id equals id, or -1 if none matches.
	 */
	public int getIndex(String id) {
		AudioInfo temp;
		int len = playlist.size();

		for (int i = 0; i < len; i++) {
			temp = playlist.get(i);
			if (temp.audio_id.equals(id))
				return i;
		}
		return -1;
	}

	public AudioInfo getInfo(int index) {
		return playlist.get(index);
	}

	public void delete(int index) {
		playlist.remove(index);
	}

	public void delete(String id) {
		for (AudioInfo info : playlist) {
			if (info.audio_id.equals(id)) {
				playlist.remove(info);
				break;
			}
		}
	}

	public void clear() {
		playlist.clear();
	}

}
