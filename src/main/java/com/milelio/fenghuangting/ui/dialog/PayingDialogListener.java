/*
 * Receives the chosen index from the pay dialog, or -1 on refusal.
 */
package com.milelio.fenghuangting.ui.dialog;

public interface PayingDialogListener {
	public void onPayClick(int res);
}
