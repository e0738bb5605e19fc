/*
 * Searches the online catalogue by keyword and loads results page by page, and offers hot-search
 * tags fetched once through HotManager at creation. The search button resets paging and asks
 * SearchManager for page 1; searchHandler appends each returned page and takes the total from the
 * first one. Reaching the bottom of the list while idle requests the next page, assuming 10 items
 * per page. The flags hasClick and hasSend are shared by the button, the scroll listener and the
 * handler to keep at most one request in flight.
 */
package com.milelio.fenghuangting.ui.activity.online;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.milelio.fenghuangting.R;
import com.milelio.fenghuangting.logic.FusionCode;
import com.milelio.fenghuangting.logic.LogicFace;
import com.milelio.fenghuangting.logic.online.HotManager;
import com.milelio.fenghuangting.logic.online.SearchManager;
import com.milelio.fenghuangting.ui.activity.ChapterListActivity;
import com.milelio.fenghuangting.ui.adapter.BookAdapter;
import com.milelio.fenghuangting.ui.bean.BookItem;
import com.milelio.fenghuangting.util.ToastUtil;
import com.milelio.fenghuangting.util.Util;

import java.util.HashMap;
import java.util.List;

/**
 * @Title：SearchActivity
 * @Description:搜索
 */

public class SearchActivity extends Activity implements AbsListView.OnScrollListener,
		AdapterView.OnItemClickListener {
	/**
	 * Keyword of the current search; later pages reuse it even if the text box has been edited
	 * since.
	 */
	private String key = "";
	EditText keyword;
	Button search;
	private ListView list;
	private ListView list_tag;
	private BookAdapter adapter;// 列表的adapter

	/**
	 * One-based number of the page last requested; it is stepped back on a network error so the
	 * next scroll to the bottom asks for the same page again.
	 */
	private int pageNum = 1;
	private boolean hasSend;//监听是否加载下一页
	/**
	 * Stays 0 until a non-empty page arrives, and while it is 0 the scroll check finds no further
	 * page to load.
	 */
	private int total;// 记录总数，用于加载下一页
	private boolean hasClick;// 判断是否正在搜索

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		LogicFace.currentActivity = this;
		initView();
		HotManager.getInstance().registerHandler(tagHandler);
		HotManager.getInstance().getHot();
	}

	@Override
	protected void onResume() {
		super.onResume();
		LogicFace.currentActivity = this;
		// Registered on every resume rather than once, so search replies come back here whenever
		// this screen returns to the front.
		SearchManager.getInstance().registerHandler(searchHandler);
	}

	private void initView() {
		keyword = (EditText) findViewById(R.id.edit_search);
		search = (Button) findViewById(R.id.search);
		list_tag = (ListView) findViewById(R.id.list_tag);
		list = (ListView) findViewById(R.id.list);
		adapter = new BookAdapter(false);
		list.setAdapter(adapter);
		list.setOnScrollListener(this);
		list.setOnItemClickListener(this);
		list_tag.setOnItemClickListener(new AdapterView.OnItemClickListener() { 

			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Choosing a tag only fills the text box and hides the tag list; the search itself
				// still waits for the button.
				key = tags.get(position);
				keyword.setText(key);
				Util.hidekeyboard();
				list_tag.setVisibility(View.GONE);
			}
		});
		search.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// hasClick ignores repeated taps until message 300, 500 or 520 clears it, and hasSend
				// holds a new search until the page still loading for the last one has arrived.
				if (!hasClick && !hasSend) {
					hasClick = true;
					list_tag.setVisibility(View.GONE);
					key = keyword.getText().toString().trim();
					// A new search starts over: page 1, unknown total and an empty list.
					pageNum = 1;
					total = 0;
					adapter.clear();
					adapter.notifyDataSetChanged();
					sendRequest(key);
				}
			}
		});

		keyword.setOnKeyListener(onKeySearch);
		keyword.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					list_tag.setVisibility(View.VISIBLE);
				}
				// Returning false leaves the touch to the EditText itself, so the cursor and
				// keyboard still work.
				return false;
			}
		});
	}

	View.OnKeyListener onKeySearch = new View.OnKeyListener() {

		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				list_tag.setVisibility(View.GONE);
			}
			// Returning false lets the back key go on to its normal handling after hiding the
			// tags.
			return false;
		}
	};

	private void sendRequest(String keys) {
		SearchManager.getInstance().getBookList(keys, pageNum + "");
	}

	private Handler searchHandler = new Handler() {
		public void handleMessage(Message msg) {
			int what = msg.what;
			Object object = msg.obj;
			switch (what) {
			case FusionCode.RETURN_JSONOBJECT:// 显示列表
				List<BookItem> listSearch = SearchManager.getInstance()
						.parseList(object);
				if (listSearch.size() != 0) {
					// Read only for the first non-empty page of a search; later pages keep the
					// same total.
					if (total == 0)
						total = SearchManager.getInstance().getTotal();
					adapter.add(listSearch);
					adapter.notifyDataSetChanged();
				} else {
					// The no-result toast also appears when a later page comes back empty.
					ToastUtil.showShotToast(R.string.no_result);
				}
				SearchManager.getInstance().closeProgressDialog();
				hasClick = false;
				hasSend = false;
				break;
			// A cover image has arrived; redrawing lets getView pick it up from ImageManager.
			case FusionCode.RETURN_BITMAP:// 刷新列表
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				break;
			case FusionCode.NETWORK_ERROR:
			case FusionCode.NETWORK_TIMEOUT_ERROR:
				hasClick = false;
				hasSend = false;
				if (pageNum > 0)
					pageNum--;
				SearchManager.getInstance().closeProgressDialog();
				ToastUtil.showShotToast(R.string.connect_timeout);
				break;
			}
		};
	};

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if ((scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
				&& (list.getLastVisiblePosition() == (list.getCount() - 1))) {
			// Example: total 25 gives 25/10 = 2 and remainder 5. At page 1 the else branch loads
			// page 2; at page 2 this branch loads the short page 3; at page 3 neither branch runs.
			// With total 20 only pages 1 and 2 are ever requested.
			if ((pageNum == total / 10) && (total % 10 != 0)) {// 最后一页不足10条的情况
				if (!hasSend) {
					hasSend = true;
					pageNum++;
					SearchManager.getInstance().getBookList(key,
							pageNum + "");
				}
			} else if (pageNum < (total / 10) && !hasSend) {
				hasSend = true;
				pageNum++;
				SearchManager.getInstance().getBookList(key, pageNum + "");
			}
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		adapter.setIndex(position);
		adapter.notifyDataSetChanged();
		BookItem bean = adapter.getItem(position);
		if (bean != null) {
			HashMap<String, String> map = new HashMap<String, String>();
			if (bean.name != null)
				map.put("name", bean.name);
			if (bean.id != null)
				map.put("id", bean.id);
			// Marks the chapter list as opened from a book listing rather than from a category.
			map.put("isSecondList", "1");
			Util.startActivity(SearchActivity.this, ChapterListActivity.class,
					map);
		}
	}

	/**
	 * Hot-search tags; null until the first reply of tagHandler, and replaced on each reply.
	 */
	List<String> tags;
	private Handler tagHandler = new Handler() {

		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			int what = msg.what;
			Object object = msg.obj;
			switch (what) {
			case FusionCode.RETURN_JSONOBJECT:// 显示列表
				tags = HotManager.getInstance().parseList(object);
				ArrayAdapter<String> adapter_tag = new ArrayAdapter<String>(
						SearchActivity.this, R.layout.tag_item, tags);
				
				list_tag.setAdapter(adapter_tag);
				break;
			}
		};
	};
}
