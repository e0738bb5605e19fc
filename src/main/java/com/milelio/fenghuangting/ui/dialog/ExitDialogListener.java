/*
 * Receives 0, 1 or 2 for the exit dialog's yes, hide or no button.
 */
package com.milelio.fenghuangting.ui.dialog;

public interface ExitDialogListener {
	public void onClick(int which);
}
