/*
 * Stores the settings for one progress dialog and shows or dismisses it on demand. Both calls
 * check whether a dialog is showing, so they can be repeated safely.
 */
package com.milelio.fenghuangting.util;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The progress dialog a request shows until its reply arrives.
 */
public class ProgressDialogUtil {

	private Context context;
	private String title, message;
	private boolean indeterminate, cancelable;
	private ProgressDialog dialog;

	public ProgressDialogUtil(Context context, String title, String message,
			boolean indeterminate, boolean cancelable) {
		this.context = context;
		this.title = title;
		this.message = message;
		this.indeterminate = indeterminate;
		this.cancelable = cancelable;
	}

	public void showProgress() {
		// A new dialog is created only when none is showing, so two show calls in a row never
		// stack two dialogs.
		if (dialog == null || !dialog.isShowing()) {
			dialog = ProgressDialog.show(context, title, message, indeterminate,
					cancelable);
		}
	}

	public void closeProgress() {
		// Closing when nothing is showing does nothing; the dismissed dialog stays referenced
		// until the next show replaces it.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
