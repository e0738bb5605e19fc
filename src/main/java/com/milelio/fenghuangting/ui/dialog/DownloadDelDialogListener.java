/*
 * Callback for the delete confirm dialog's yes button, receiving the id.
 */
package com.milelio.fenghuangting.ui.dialog;

public interface DownloadDelDialogListener {
    public void onLeftClick(String id);
}
