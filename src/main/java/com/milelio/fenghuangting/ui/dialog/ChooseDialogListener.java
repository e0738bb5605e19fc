/*
 * Callback for the confirm dialog's yes button, receiving its stored index.
 */
package com.milelio.fenghuangting.ui.dialog;

public interface ChooseDialogListener {
	public void onLeftClick(int res);
}
