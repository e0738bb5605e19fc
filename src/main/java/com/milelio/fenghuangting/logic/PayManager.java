/*
 * Decides whether a chapter must be paid for and drives the purchase. needMoney flags any chapter
 * that is not downloaded and not priced "0". A logged-out user is sent to login; otherwise the
 * chapter is saved and its purchase status requested. The status reply either resumes playback by
 * moving to the next item or opens the payment dialog. A click in that dialog triggers a buy, and
 * that reply also moves on. Replies arrive on the two handlers built with the single instance.
 */
package com.milelio.fenghuangting.logic;

import android.os.Handler;
import android.os.Message;

import com.milelio.fenghuangting.R;
import com.milelio.fenghuangting.logic.online.BuyManager;
import com.milelio.fenghuangting.logic.online.GetBuyManager;
import com.milelio.fenghuangting.ui.activity.more.LoginActivity;
import com.milelio.fenghuangting.ui.dialog.PayingDialog;
import com.milelio.fenghuangting.ui.dialog.PayingDialogListener;
import com.milelio.fenghuangting.util.ToastUtil;
import com.milelio.fenghuangting.util.Util;

public class PayManager implements PayingDialogListener{

	private static PayManager instance;
	private String id;
	private String money;
	private int index;

	/**
	 * Handles the status reply. A true status means no payment is needed, so removeTimeTask is
	 * sent and the engine moves to the next item; other message types are ignored.
	 */
	private Handler getBuyHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			boolean isOk;
			int what = msg.what;
			Object object = msg.obj;
			switch (what) {
			case FusionCode.RETURN_JSONOBJECT:
				isOk = statusManager.parseStatus(object);
				if (isOk) {
					LogicFace.getInstance().getPlayerEngineInterface()
							.removeTimeTask();
					LogicFace.getInstance().getPlayerEngineInterface().next();
				} else {
					// The dialog gets the saved price and index and reports back through
					// onPayClick.
					LogicFace.payDialog = new PayingDialog(
							LogicFace.currentActivity, R.style.custom_dialog,
							money, index, PayManager.this);
					LogicFace.payDialog.show();
				}
				break;
			}
		}
	};
	private Handler buyHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			boolean isOk;
			int what = msg.what;
			Object object = msg.obj;
			switch (what) {
			case FusionCode.RETURN_JSONOBJECT:
				isOk = buyManager.parseStatus(object);
				if (isOk) {
					LogicFace.getInstance().getPlayerEngineInterface().next();
				} else {
					ToastUtil.showShotToast(R.string.buy_error);
				}
				break;
			case FusionCode.NETWORK_ERROR:
			case FusionCode.NETWORK_TIMEOUT_ERROR:
				ToastUtil.showShotToast(R.string.connect_timeout);
				break;
			}
			// Runs for every message type, so the progress dialog closes after success, failure or
			// a network error.
			buyManager.closeProgressDialog();
		}
	};
	private GetBuyManager statusManager;
	private BuyManager buyManager;

	private PayManager() {
		statusManager = new GetBuyManager();
		// Handlers are registered here, so replies to requests made later come back to this
		// instance.
		statusManager.registerHandler(getBuyHandler);
		buyManager = BuyManager.getInstance();
		buyManager.registerHandler(buyHandler);
	}

	public static PayManager getInstance() {
		if (instance == null) {
			instance = new PayManager();
		}
		return instance;
	}

	/**
	 * The result is decided before any reply arrives. It is true even for a logged-out user or an
	 * already bought chapter; the caller learns the outcome only through the handlers.
	 */
	public boolean needMoney(String id, String price, int index) {
		boolean need = false;
		if (!DownloadManager.getInstance().downloadedId.contains(id)) {// 是否下载该章节
			if (!price.equals("0")) {// 本章是否免费
				if (!price.equals("0")) {
					need = true;
					if (LogicFace.getInstance().uid.equals("")) {
						ToastUtil.showShotToast(R.string.buy_no_login_tip);
						Util.startActivity(LogicFace.currentActivity,
								LoginActivity.class, null, null);
					} else {
						this.id = id;
						money = price;
						this.index = index;
						statusManager.getStatus(id);
					}
				}
			}
		}
		return need;
	}

	@Override
	public void onPayClick(int value) {
		// -1 makes no request. Any other value re-registers buyHandler on the shared BuyManager
		// and then buys the id saved by needMoney.
		if (value==-1) {
		} else {
			buyManager.registerHandler(buyHandler);
			BuyManager.getInstance().buy(id);
		}
	}

}
