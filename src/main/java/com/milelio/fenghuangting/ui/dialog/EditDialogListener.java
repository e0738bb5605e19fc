/*
 * Receives the minute count that EditDialog has checked to lie in 1 to 240.
 */
package com.milelio.fenghuangting.ui.dialog;

public interface EditDialogListener {
	public void onLeftClick(int time);
}
