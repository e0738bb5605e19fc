/*
 * A single-button message dialog whose text comes from a string resource id and whose button
 * reports a success flag set by the caller.
 */
package com.milelio.fenghuangting.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.milelio.fenghuangting.R;

public class InfoDialog  extends Dialog {
	private InfoDialogListener listen;
	private Button button_Ok;
	private int info_id;
	/**
	 * Reported when the button is pressed; it is false unless setSuccess is called first.
	 */
	private boolean isOk;
	public InfoDialog(Context cx, int theme, int info_id, InfoDialogListener listen) {
		super(cx, theme);
		this.info_id = info_id;
		this.listen=listen;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			setContentView(R.layout.info_dialog);
			TextView title= (TextView) findViewById(R.id.info);
			title.setText(info_id);
			button_Ok = (Button) findViewById(R.id.yes);
			button_Ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dismiss();
					listen.onClick(isOk);
				}
			});
	}


	@Override
	public void setTitle(int titleId) {
		TextView title= (TextView) findViewById(R.id.info);
		this.info_id = titleId;
		title.setText(titleId);
	}
	
	public void setSuccess(boolean success) {
		isOk = success;
	}
}
