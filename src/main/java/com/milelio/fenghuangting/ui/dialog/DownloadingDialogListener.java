package com.milelio.fenghuangting.ui.dialog;

public interface DownloadingDialogListener {
	/**
	 * action carries an action code ("00", "01", "1" or "2"), not display text.
	 */
	public void onClick(String id, String action);
}
