package com.milelio.fenghuangting.ui.bean;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	@Test
	public void selectionStopsAtBothEnds() {
		Playlist list = new Playlist();
		list.selectNext();
		list.selectPrev();
		assertEquals(0, list.getSelected());
		for (String id : new String[] { "a", "b", "c" }) {
			AudioInfo info = new AudioInfo();
			info.audio_id = id;
			list.add(info);
		}
		list.selectPrev();
		assertEquals(0, list.getSelected());
		assertFalse(list.isLast());
		list.selectNext();
		list.selectNext();
		list.selectNext();
		assertEquals(2, list.getSelected());
		assertTrue(list.isLast());
		assertEquals("c", list.getSelectedInfo().audio_id);
		assertEquals(1, list.getIndex("b"));
		assertEquals(-1, list.getIndex("x"));
	}
}
