/*
 * A three-choice dialog that closes itself and reports which button was pressed as a number: 0 for
 * yes, 1 for hide and 2 for no.
 */
package com.milelio.fenghuangting.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.milelio.fenghuangting.R;

public class ExitDialog extends Dialog {
	private ExitDialogListener listener;
	private Button button_first,button_second,button_third;
	public ExitDialog(Context cx, int theme, ExitDialogListener listener) {
		super(cx, theme);
		this.listener=listener;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			setContentView(R.layout.exit_dialog);
			button_first = (Button) findViewById(R.id.yes);
			button_first.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Each handler dismisses first and then reports its fixed code; closing the
					// dialog any other way reports no code.
					dismiss();
					listener.onClick(0);
				}
			});
			button_second = (Button) findViewById(R.id.hide);
			button_second.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dismiss();
					listener.onClick(1);
				}
			});
			// The no button still calls the listener, with 2, unlike the other confirm dialogs
			// here, where no is silent.
			button_third= (Button) findViewById(R.id.no);
			button_third.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dismiss();
					listener.onClick(2);
				}
			});
	}
	
}
