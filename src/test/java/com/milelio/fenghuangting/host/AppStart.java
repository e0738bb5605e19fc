/*
 * Boots the app under Robolectric through Host and waits until the home screen's list holds
 * categories from the stub backend. It then prints the tab titles, with the current tab in
 * brackets, followed by the category names. It uses the same setUp and start path as the tests, so
 * it sees a fresh backend and cleared singletons.
 */
package com.milelio.fenghuangting.host;

import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.milelio.fenghuangting.R;
import com.milelio.fenghuangting.logic.LogicFace;
import com.milelio.fenghuangting.ui.activity.HomeActivity;
import com.milelio.fenghuangting.ui.bean.FirstListBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here: `mvn -q test -Dtest=AppStart`. Not a test; it
 * does the host's part (Host) and prints what the home screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Host.setUp();
		HomeActivity home = Host.start();
		ListView list = (ListView) LogicFace.homeActivity.findViewById(R.id.list);
		// The categories arrive from a worker thread, so the looper is idled until the adapter has
		// rows instead of being read at once.
		Host.waitFor(() -> list.getAdapter().getCount() > 0);
		TabWidget tabs = home.findViewById(android.R.id.tabs);
		StringBuilder out = new StringBuilder("Home screen tabs:");
		for (int i = 0; i < tabs.getTabCount(); i++) {
			// With three tabs and the second one current, the line reads " A [B] C".
			out.append(i == LogicFace.tabHost.getCurrentTab() ? " [" : " ")
					.append(text(tabs.getChildTabViewAt(i)))
					.append(i == LogicFace.tabHost.getCurrentTab() ? "]" : "");
		}
		out.append("\nOnline tab, categories from the backend:");
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out.append("\n  ").append(((FirstListBean) list.getAdapter().getItem(i)).name);
		}
		System.out.println(out);
		Host.backend.stop();
	}

	/**
	 * A tab indicator is a view group, so its text is gathered from every TextView beneath it, in
	 * child order.
	 */
	private static String text(android.view.View v) {
		if (v instanceof TextView) {
			return ((TextView) v).getText().toString();
		}
		StringBuilder s = new StringBuilder();
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				s.append(text(g.getChildAt(i)));
			}
		}
		return s.toString();
	}
}
