/*
 * Shows a paged list of books for the category id passed in the intent, and starts chapter
 * playback for a chosen book. Book pages come from BookListManager into handler as the user
 * scrolls to the bottom. startOP fetches the book's chapters through ChapterListManager;
 * chapter_handler builds a Playlist and plays the first chapter if it is free. Otherwise the flow
 * goes through GetBuyManager's status check, a PayingDialog and BuyManager, with getBuyHandler and
 * buyHandler starting playback on success. isLoading guards against starting a second book while
 * one is in progress, and the player listener clears it and records play status per book in
 * BookStatusManager.
 */
package com.milelio.fenghuangting.ui.activity.online;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.milelio.fenghuangting.R;
import com.milelio.fenghuangting.logic.DownloadManager;
import com.milelio.fenghuangting.logic.FusionCode;
import com.milelio.fenghuangting.logic.LogicFace;
import com.milelio.fenghuangting.logic.online.BookListManager;
import com.milelio.fenghuangting.logic.online.BookStatusManager;
import com.milelio.fenghuangting.logic.online.BuyManager;
import com.milelio.fenghuangting.logic.online.ChapterListManager;
import com.milelio.fenghuangting.logic.online.GetBuyManager;
import com.milelio.fenghuangting.media.PlayerEngine;
import com.milelio.fenghuangting.media.PlayerEngineListener;
import com.milelio.fenghuangting.ui.activity.ChapterListActivity;
import com.milelio.fenghuangting.ui.activity.more.LoginActivity;
import com.milelio.fenghuangting.ui.adapter.BookAdapter;
import com.milelio.fenghuangting.ui.bean.AudioInfo;
import com.milelio.fenghuangting.ui.bean.BookItem;
import com.milelio.fenghuangting.ui.bean.ChapterItem;
import com.milelio.fenghuangting.ui.bean.Playlist;
import com.milelio.fenghuangting.ui.dialog.PayingDialog;
import com.milelio.fenghuangting.ui.dialog.PayingDialogListener;
import com.milelio.fenghuangting.util.ToastUtil;
import com.milelio.fenghuangting.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BookListActivity extends Activity implements
		AdapterView.OnItemClickListener, AbsListView.OnScrollListener,PayingDialogListener{
	private ListView list;
	public BookAdapter adapter;
	/** The books of every page loaded so far. */
	public List<BookItem> data_book = new ArrayList<BookItem>();
	/**
	 * Category id from the intent, sent with every page request.
	 */
	private String id;
	/**
	 * One-based page being shown. It is raised before each request and lowered again if that
	 * request fails.
	 */
	private int pageNum = 1;
	/**
	 * True while a page request is outstanding, so repeated idle scroll events send only one
	 * request. Cleared when a page with items arrives or the request fails.
	 */
	private boolean hasSend;
	/**
	 * Total book count, taken once from the first non-empty page and used with a page size of 10
	 * to decide whether more pages exist.
	 */
	private int total;
	/**
	 * Book whose chapters are loading or playing. Used as the key for BookStatusManager updates
	 * and the saved playing book id.
	 */
	private String book_id="";
	private String book_name="";
	/**
	 * List row of the current book, handed to the adapter as the highlighted row when a track
	 * starts.
	 */
	private int index = -1;
	/**
	 * Position in playList of the chapter to play or buy, shared by the chapter, status and buy
	 * handlers.
	 */
	private int index_chapter = -1;
	private Playlist playList;
	private GetBuyManager manager;
	public List<ChapterItem> data;
	/**
	 * Set by startOP and onSelected. Cleared by network errors, purchase results, track
	 * start/stop/stream error, and onResume.
	 */
	public boolean isLoading;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.book_list);
		// The payment dialog in getBuyHandler is built on LogicFace.currentActivity, so this must
		// point here before any purchase flow runs.
		LogicFace.currentActivity = this;
		initView();
		initData();
		
		// The handler is registered before any status request can be sent from needMoney.
		manager = new GetBuyManager();
		manager.registerHandler(getBuyHandler);
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		LogicFace.currentActivity = this;
		// Registration is repeated on every resume, not only in onCreate, so it is in effect
		// whenever this screen is in front. isLoading is also reset so a flow left unfinished does
		// not block new taps.
		ChapterListManager.getInstance().registerHandler(chapter_handler);
		BuyManager.getInstance().registerHandler(buyHandler);
		LogicFace.getInstance().setPlayerEngineListener(mPlayerEngineListener);
		isLoading = false;
		
		// If BookStatusManager holds a key matching a loaded book, that book becomes current again
		// so later status updates go to the right entry.
		String status_id = BookStatusManager.getInstance().getKey();
		if (status_id!=null && data_book!=null) {
			for (BookItem item : data_book ) {
				if (item.id.equals(status_id)) {
					book_id = item.id;
					book_name = item.name;
				}
			}
		}
		adapter.notifyDataSetChanged();
	}
	
	private void initView(){
		list = (ListView) findViewById(R.id.list);
		list.setOnItemClickListener(this);
		list.setOnScrollListener(this);
		BookListManager.getInstance().registerHandler(handler);
	}
	
	/**
	 * Loads page 1 at once. The adapter must exist before handler can add pages to it.
	 */
	private void initData(){
		  adapter = new BookAdapter(true);
		  list.setAdapter(adapter);
		  String name = getIntent().getStringExtra("name");
		  id = getIntent().getStringExtra("id");
		  TextView title = (TextView) findViewById(R.id.list_title);
		  title.setText(name);
		  BookListManager.getInstance().getBookList(id, pageNum+"");
	  }
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The tapped row is highlighted even when the tap is then refused because a load is in
		// progress.
		adapter.setIndex(position);
		adapter.notifyDataSetChanged();
		BookItem item = adapter.getItem(position);
		if (item != null && !isLoading) {
			HashMap<String, String> map = new HashMap<String, String>();
			if (item.name != null){
				map.put("name", item.name);
			}
			if (item.id != null) {
				map.put("id", item.id);
			}
			// Marks the chapter screen as opened from this second-level list.
			map.put("isSecondList", "1");
			index = position;
			Util.startActivity(this, ChapterListActivity.class, map);
		}else{
			ToastUtil.showShotToast(R.string.loading_tip);
		}
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Example with total = 25: at page 1, 25/10 = 2 and 1 < 2, so page 2 loads. At page 2 the
		// remainder 5 is not 0, so page 3 loads. At page 3 neither branch applies. With total =
		// 20, loading stops after page 2.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& list.getLastVisiblePosition() == list.getCount() - 1) {
			if (pageNum == total / 10 && total % 10 != 0) {
				if (hasSend == false) {
					hasSend = true;
					pageNum++;
					BookListManager.getInstance().getBookList(id, pageNum+"");
				}
			} else {
				if (pageNum < total / 10&& hasSend == false) {
					hasSend = true;
					pageNum++;
					BookListManager.getInstance().getBookList(id, pageNum+"");
				}
			}
		}
	}
	
	// status codes: 300 success, 301 refresh view, 500/520 connection failure or timeout
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case FusionCode.NETWORK_ERROR:
			case FusionCode.NETWORK_TIMEOUT_ERROR:
				// Frees the request guard and steps pageNum back, so the next scroll to the bottom
				// asks for the same page again.
				hasSend = false;
				if (pageNum > 0)
					pageNum--;
				BookListManager.getInstance().closeProgressDialog();
				ToastUtil.showShotToast(R.string.connect_timeout);
				break;
			case FusionCode.RETURN_JSONOBJECT:
				Object object = msg.obj;
				List<BookItem> page = BookListManager.getInstance().parseList(object);
				if (page.size() != 0) {
					// The total is read only once, from the first page that has items.
					if (total == 0)
						total = BookListManager.getInstance().getTotal();
					String status_id = BookStatusManager.getInstance().getKey();
					if (status_id!=null) {
						for (BookItem item : page ) {
							if (item.id.equals(status_id)) {
								book_id = item.id;
								book_name = item.name;
							}
						}
					}
					// An empty page leaves hasSend set and adds nothing.
					hasSend = false;
					data_book.addAll(page);
					adapter.add(page);
					adapter.notifyDataSetChanged();
				}
				BookListManager.getInstance().closeProgressDialog();
				break;
			// Redraws the list so the adapter can show newly arrived images.
			case FusionCode.RETURN_BITMAP:
				if (adapter != null)
					adapter.notifyDataSetChanged();
				break;
			}
		};
	};
	
	private PlayerEngine getPlayEngine() {
		return LogicFace.getInstance().getPlayerEngineInterface();
	}
	
	private Handler chapter_handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case FusionCode.NETWORK_ERROR:
			case FusionCode.NETWORK_TIMEOUT_ERROR:
				isLoading = false;
				ToastUtil.showShotToast(R.string.connect_timeout);
				break;
			case FusionCode.RETURN_JSONOBJECT:
				Object object = msg.obj;
				// Each chapter is tagged with the current book, so book_id and book_name must
				// already be set by startOP.
				data = ChapterListManager.getInstance().parseList(object,book_id,book_name);
				LogicFace.getInstance().book_chapter_data = data;
				if (data.size()!=0) {
					index_chapter = 0;
					playList = new Playlist();
					int len = data.size();
					// Each chapter becomes an AudioInfo of type 1, carrying the book id and name,
					// its coin price and the chapter count.
					for (int i = 0; i < len; i++) {
						data.get(i).total = data.size();
						AudioInfo temp = new AudioInfo();
						temp.audio_id = data.get(i).id;
						temp.name = data.get(i).name;
						temp.path = data.get(i).url;
						temp.title_name = book_name;
						temp.id = book_id;
						temp.price = data.get(i).coin;
						temp.number = data.size();
						temp.type = 1;
						playList.add(temp);
					}
					getPlayEngine().removeTimeTask();
					getPlayEngine().openPlaylist(playList, FusionCode.TAG_CHAPTER);
					ChapterItem item = data.get(0);
					// A chapter needing payment stops here. needMoney has already opened the login
					// screen or sent a status request that getBuyHandler answers.
					if (needMoney(item)) {
					}else{
						BookStatusManager.getInstance().update(book_id,0);
						adapter.notifyDataSetChanged();
						LogicFace.getInstance().savePlayingBookId(book_id);
						LogicFace.getInstance().savePlayingId(playList.getInfo(index_chapter).audio_id);
						getPlayEngine().choose(index_chapter);
					}
					
				}else{
					isLoading = false;
					ToastUtil.showShotToast(R.string.no_chapter);
				}
				break;
			}
			// Runs for every message, error or not, so the progress dialog never stays open.
			ChapterListManager.getInstance().closeProgressDialog();
		};
	};
	
	/**
	 * Clears any earlier book status, stores the chosen book and row, and requests its chapters.
	 * chapter_handler continues the flow. A call made while isLoading is true only shows a toast.
	 */
	public void startOP(Integer index,String id,String name){
		if (!isLoading) {
			isLoading = true;
			BookStatusManager.getInstance().clear();
			this.index = index;
			this.book_id = id;
			this.book_name = name;
			ChapterListManager.getInstance().getChapterList(id);
			LogicFace.getInstance().setPlayerEngineListener(mPlayerEngineListener);
		}else{
			ToastUtil.showShotToast(R.string.loading_tip);
		}
	}
	/**
	 * Returns true when playback must wait: the chapter is not downloaded, its coin is not "0",
	 * and either the user is not logged in (an empty uid opens LoginActivity) or a purchase status
	 * request was sent. Returns false when it can play at once.
	 */
	public boolean needMoney(ChapterItem info){
		boolean flag = false;
		if (!DownloadManager.getInstance().downloadedId.contains(info.id)) {
			if (!info.coin.equals("0")&&!info.coin.equals("0")) {
				if (LogicFace.getInstance().uid.equals("")) {
					ToastUtil.showShotToast(R.string.buy_no_login_tip);
					Util.startActivity(this, LoginActivity.class, null, null);
					flag = true;
				}else {
					manager.getStatus(info.id);
					flag = true;
				}
			}
		}
		return flag;
	}
	
	/**
	 * Same check as needMoney, taking a chapter id and price directly instead of a ChapterItem.
	 */
	public boolean needMoneyService(String id,String price){
		boolean flag = false;
		if (!DownloadManager.getInstance().downloadedId.contains(id)) {
			if (!price.equals("0")&&!price.equals("0")) {
				if (LogicFace.getInstance().uid.equals("")) {
					ToastUtil.showShotToast(R.string.buy_no_login_tip);
					Util.startActivity(this, LoginActivity.class, null, null);
					flag = true;
				}else {
					manager.getStatus(id);
					flag = true;
				}
			}
		}
		return flag;
	}
	
	
	private Handler getBuyHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case FusionCode.NETWORK_ERROR:
			case FusionCode.NETWORK_TIMEOUT_ERROR:
				isLoading = false;
				ToastUtil.showShotToast(R.string.connect_timeout);
				break;
			case FusionCode.RETURN_JSONOBJECT:
				// A true status plays chapter index_chapter at once. A false one shows the payment
				// dialog for that chapter's coin price, with this activity as the dialog's
				// listener.
				boolean flag = manager.parseStatus(msg.obj);
				if (flag) {
					isLoading = false;
					LogicFace.getInstance().savePlayingBookId(book_id);
					LogicFace.getInstance().savePlayingId(playList.getInfo(index_chapter).audio_id);
					BookStatusManager.getInstance().update(book_id,0);
					adapter.notifyDataSetChanged();
					getPlayEngine().choose(index_chapter);
				}else{
					LogicFace.payDialog = new PayingDialog(LogicFace.currentActivity, R.style.custom_dialog, 
							LogicFace.getInstance().book_chapter_data.get(index_chapter).coin, index_chapter, BookListActivity.this);
					LogicFace.payDialog.show();
				}
				break;
			}
		};
	};

	private Handler buyHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case FusionCode.NETWORK_ERROR:
			case FusionCode.NETWORK_TIMEOUT_ERROR:
				isLoading = false;
				ToastUtil.showShotToast(R.string.connect_timeout);
				break;
			case FusionCode.RETURN_JSONOBJECT:
				// isLoading is cleared whether the purchase worked or not.
				isLoading = false;
				Object object = msg.obj;
				boolean isOk = BuyManager.getInstance().parseStatus(object);
				
				if (isOk) {
					LogicFace.getInstance().savePlayingBookId(book_id);
					LogicFace.getInstance().savePlayingId(playList.getInfo(index_chapter).audio_id);
					BookStatusManager.getInstance().update(book_id,0);
					adapter.notifyDataSetChanged();
					getPlayEngine().choose(index_chapter);
				} else {
					ToastUtil.showShotToast(R.string.buy_error);
				}
				break;
			}
			BuyManager.getInstance().closeProgressDialog();
		}
	};
	
	
	
	
	@Override
	public void onPayClick(int value) {
		// -1 means the payment was declined. The row highlight, saved playing ids and book status
		// are all reset and the player is stopped.
		if (value==-1) {
			isLoading = false;
			index = -1;
			index_chapter = -1;
			adapter.setIndex(-1);
			LogicFace.getInstance().savePlayingBookId("");
			LogicFace.getInstance().savePlayingId("");
			BookStatusManager.getInstance().clear();
			adapter.notifyDataSetChanged();
			getPlayEngine().stop();
		}else{
			// Any other value is a chapter position in the shared chapter data, and that chapter's
			// id is bought. buyHandler receives the result.
			String id = LogicFace.getInstance().book_chapter_data.get(value).id;
			BuyManager.getInstance().buy(id);
		}
	}
	
	/**
	 * If book_id matches a loaded book, makes position and list the current chapter and playlist
	 * and returns that chapter from the shared chapter data. Otherwise returns null and changes
	 * nothing.
	 */
	public ChapterItem getItem(int position,String book_id,Playlist list) {
		ChapterItem item = null;
		if (data_book==null) {
			return item;
		}
		for (BookItem temp : data_book ) {
			if (temp.id.equals(book_id)) {
				index_chapter = position;
				playList = list;
				item = LogicFace.getInstance().book_chapter_data.get(position);
				return item;
			}
		}
		return item;
	}
	
	private PlayerEngineListener mPlayerEngineListener = new PlayerEngineListener() {
		@Override
		public void onTrackProgress(int progress, int total) {

		}
		@Override
		public void onTrackChanged(Playlist track) {
		
		}
		@Override
		public void onTrackBuffering(int percent) {
		}
		@Override
		public void onTrackStop() {
            isLoading = false;
		}
		@Override
		public void onTrackStart() {
	         // Status 1 marks the book as playing, 2 as paused (onTrackPause), and 0 is set just
	         // before choose is called.
	         isLoading = false;
	         adapter.setIndex(index);
	         BookStatusManager.getInstance().update(book_id, 1);
	         adapter.notifyDataSetChanged();
		}
		@Override
		public void onTrackPause() {
	         BookStatusManager.getInstance().update(book_id, 2);
	         adapter.notifyDataSetChanged();
		}
		@Override
		public void onTrackStreamError(int what) {
			isLoading = false;
			ToastUtil.showShotToast(R.string.connect_timeout);
		}
		
		@Override
		public void onSelected(int index) {
			// index_chapter moves on by one for each selection, whatever index is reported.
			isLoading = true;
			index_chapter++;
		}
	};
	
	
	
}
