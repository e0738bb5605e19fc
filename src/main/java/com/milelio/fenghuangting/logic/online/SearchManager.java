/*
 * Searches books by keyword, one page at a time, and turns each JSON reply into BookItem objects.
 * A caller registers a Handler; getBookList URL-encodes the keyword and sends a GET request for
 * the given page with a page size of 10. The reply is passed to parseList, which records the
 * reply's total for getTotal. Every parsed item receives the same handler as its updateHandler.
 * For an item whose cover file is not found locally, getPic sends an image request that reports to
 * that item's picHandler rather than the manager's handler.
 */
package com.milelio.fenghuangting.logic.online;

import android.os.Handler;

import com.milelio.fenghuangting.R;
import com.milelio.fenghuangting.logic.LogicFace;
import com.milelio.fenghuangting.service.request.Request;
import com.milelio.fenghuangting.ui.bean.BookItem;
import com.milelio.fenghuangting.util.ProgressDialogUtil;
import com.milelio.fenghuangting.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

//======================================================
// 在线管理
//======================================================
public class SearchManager {

	private ProgressDialogUtil pd;
	private static SearchManager instance;
	/**
	 * The total of the latest reply; SearchActivity keeps the first of each search.
	 */
	private int total;

	private Handler handler = null;

	/**
	 * Builds a dialog at construction so pd is set before any show or close call.
	 */
	private SearchManager() {
		initProgressDialogNoCancel();
	}

	public static SearchManager getInstance() {
		if (instance == null) {
			instance = new SearchManager();
		}
		return instance;
	}

	public void registerHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * A non-JSONObject argument throws ClassCastException; a missing status, a status other than
	 * "1" or no data array gives an empty list, and a JSONException midway keeps the items added
	 * before it.
	 */
	public List<BookItem> parseList (Object object) {
		JSONObject json = (JSONObject) object;
		List<BookItem> temp = new ArrayList<BookItem>();
		boolean has = json.has("status");
		try {
			if (has) {
				String status = json.getString("status");
				if (status!=null && status.equals("1")) {
					if (json.has("data")) {
						if (json.has("total")) {
							// A reply without total leaves the value from an earlier reply in
							// place.
							total = json.getInt("total");
						}
						JSONArray array = json.getJSONArray("data");
						int len = array.length();
						for (int i=0; i<len; i++) {
							JSONObject info = array.getJSONObject(i);
							BookItem bean = new BookItem();
							if (info.has("id")) {
								bean.id = info.getString("id");
							}
							if (info.has("name")) {
								bean.name = info.getString("name");
							}
							if (info.has("image")) {
								bean.img_url = info.getString("image");
							}
							if (info.has("author")) {
								bean.author = info.getString("author");
							}
							if (info.has("announcer")) {
								bean.announcer = info.getString("announcer");
							}
							if (info.has("score")) {
								bean.score = info.getString("score");
							}
							if (info.has("content")) {
								bean.content = info.getString("content");
								// Removes every occurrence of the literal text %5Cr%5Cn, which is
								// a backslash-r backslash-n pair in URL-encoded form.
								bean.content = bean.content.replaceAll("%5Cr%5Cn", "");
							}
							if (info.has("add_time")) {
								bean.add_time = info.getString("add_time");
							}
							if (info.has("url")) {
								bean.url = info.getString("url");
							}
							if (info.has("coin")) {
								bean.coin = info.getString("coin");
							}
							if (info.has("length")) {
								bean.length = info.getString("length");
							}
							if (info.has("c_id")) {
								bean.c_id = info.getString("c_id");
							}
							bean.updateHandler = handler;
							// Cover downloads are sent during parsing, one per item whose image
							// file is missing, before the list reaches the caller.
							String name = Util.getImgFileName(bean.img_url);
							if (!Util.hasPic(name)) {
								getPic(bean);
							}
							temp.add(bean);
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return temp;
	}
	
	/**
	 * Gives 0 before any reply has carried a total.
	 */
	public int getTotal () {
		return this.total;
	}
	
	public void getBookList (String keyword, String index) {
		initProgressDialogNoCancel();
		pd.showProgress();
		try {
			// UTF-8 encoding turns a space into + and each non-ASCII character into percent
			// escapes of its UTF-8 bytes.
			String s = URLEncoder.encode(keyword, "utf-8");
			// index is sent unchanged as the page number, and each page is fixed at 10 items.
			Request req = new Request("http://www.server.example:8080/ptbServer/SearchReq?keyWord=" + s + "&&pageNo=" + index + "&&pageSize=10");
			req.setHandler(handler);
			req.sendGetRequest();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	public void getPic (BookItem bookitem) {
		// The image URL itself is requested, so an item with no image key uses whatever img_url
		// default BookItem has.
		Request request = new Request(bookitem.img_url);
		request.setHandler(bookitem.picHandler);
		request.sendPicRequest();
	}
	
	//------------------------------------------------------
	// 进度条
	//------------------------------------------------------
	public void initProgressDialogNoCancel () {
		pd = null;
		pd = new ProgressDialogUtil(LogicFace.currentActivity, "", 
				LogicFace.currentActivity.getResources().getText(R.string.processing).toString(), false, false);
	}

	public void closeProgressDialog () {
		if (pd != null) {
			pd.closeProgress();
		}
	}

	public void showProgress () {
		if (pd != null) {
			pd.showProgress();
		}
	}
	
}
