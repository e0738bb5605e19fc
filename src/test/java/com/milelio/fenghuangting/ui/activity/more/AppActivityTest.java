/*
 * Checks the app list opened from the fifth row of the More tab. It waits for the backend's two
 * entries and for each icon to be loaded into ImageManager, then checks that a freshly built row
 * shows that same cached bitmap and the entry's name. Tapping the second entry must send a VIEW
 * intent for its download link.
 */
package com.milelio.fenghuangting.ui.activity.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.milelio.fenghuangting.R;
import com.milelio.fenghuangting.host.Host;
import com.milelio.fenghuangting.logic.ImageManager;
import com.milelio.fenghuangting.logic.LogicFace;
import com.milelio.fenghuangting.ui.bean.AppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

	@Test
	public void listsAppsWithIconsAndOpensTheBrowser() throws Exception {
		Host.setUp();
		Host.start();
		LogicFace.tabHost.setCurrentTabByTag("tab4");
		Host.idle();
		Host.clickRow((ListView) LogicFace.currentActivity.findViewById(R.id.list), 4);
		AppActivity apps = (AppActivity) Host.next();
		ListView list = apps.findViewById(R.id.list);
		// The entries arrive from the backend asynchronously, so the count is polled.
		Host.waitFor(() -> list.getAdapter().getCount() == 2);
		for (int i = 0; i < 2; i++) {
			String icon = ((AppInfo) list.getAdapter().getItem(i)).icon;
			Host.waitFor(() -> ImageManager.getInstance().getBitmap(icon) != null);
			// A null convertView makes the adapter build a new row, and assertSame shows the row
			// holds the exact bitmap object cached in ImageManager.
			View row = list.getAdapter().getView(i, null, list);
			assertSame(ImageManager.getInstance().getBitmap(icon),
					((BitmapDrawable) ((ImageView) row.findViewById(R.id.icon)).getDrawable()).getBitmap());
			assertEquals(i == 0 ? "天气通" : "记事本", ((TextView) row.findViewById(R.id.name)).getText().toString());
		}
		Host.clickRow(list, 1);
		Intent browse = Host.nextIntent();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals("http://www.apps.example/notes.apk", browse.getDataString());
	}
}
