package com.milelio.fenghuangting.ui.activity.online;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.milelio.fenghuangting.R;
import com.milelio.fenghuangting.host.Host;
import com.milelio.fenghuangting.logic.LogicFace;
import com.milelio.fenghuangting.stub.StubBackend;
import com.milelio.fenghuangting.ui.activity.ChapterListActivity;
import com.milelio.fenghuangting.ui.bean.BookItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
	private SearchActivity search;
	private ListView list;

	/** The online tab's search button opens the search page. */
	private void open() throws Exception {
		Host.setUp();
		Host.start();
		LogicFace.homeActivity.findViewById(R.id.search).performClick();
		search = (SearchActivity) Host.next();
		list = search.findViewById(R.id.list);
	}

	private void find(String key, int rows) {
		((EditText) search.findViewById(R.id.edit_search)).setText(key);
		search.findViewById(R.id.search).performClick();
		Host.waitFor(() -> list.getCount() == rows);
	}

	private void scrollToEnd() {
		list.setSelection(list.getCount() - 1);
		Host.idle();
		search.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	private String name(int row) {
		return ((BookItem) list.getAdapter().getItem(row)).name;
	}

	@Test
	public void hotWordSearchPagesAndOpensChapters() throws Exception {
		open();
		ListView tags = search.findViewById(R.id.list_tag);
		Host.waitFor(() -> tags.getAdapter() != null);
		assertEquals(4, tags.getAdapter().getCount());
		Host.clickRow(tags, 0);
		EditText box = search.findViewById(R.id.edit_search);
		assertEquals("金庸", box.getText().toString());
		search.findViewById(R.id.search).performClick();
		Host.waitFor(() -> list.getCount() == 10);
		scrollToEnd();
		Host.waitFor(() -> list.getCount() == 12);
		assertEquals("飞狐外传", name(11));
		// a new search waits for a page still loading, so the two lists do not mix
		find("金庸", 10);
		scrollToEnd();
		((EditText) search.findViewById(R.id.edit_search)).setText("三国");
		search.findViewById(R.id.search).performClick();
		Host.waitFor(() -> list.getCount() == 12);
		Host.play(1000);
		assertEquals(12, list.getCount());
		assertEquals("飞狐外传", name(11));
		Host.clickRow(list, 11);
		Intent open = Host.nextIntent();
		assertEquals(ChapterListActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("1019", open.getStringExtra("id"));
		// nothing found: no_result
		find("不存在的书", 0);
		String none = search.getString(R.string.no_result);
		Host.waitFor(() -> none.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void totalIsPerSearchAndAFailedPageIsAskedAgain() throws Exception {
		open();
		find("三国", 1);
		find("金庸", 10);
		int port = Host.backend.getPort();
		Host.backend.stop();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		scrollToEnd();
		String timeout = search.getString(R.string.connect_timeout);
		Host.waitFor(() -> timeout.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(10, list.getCount());
		Host.backend = new StubBackend();
		Host.backend.start();
		Host.backend.useAsProxy();
		scrollToEnd();
		Host.waitFor(() -> list.getCount() == 12);
		assertEquals("雪山飞狐", name(10));
	}
}
