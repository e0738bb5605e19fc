/*
 * Receives the flag the info dialog was given through setSuccess.
 */
package com.milelio.fenghuangting.ui.dialog;

public interface InfoDialogListener {
	public void onClick(boolean isOk);
}
