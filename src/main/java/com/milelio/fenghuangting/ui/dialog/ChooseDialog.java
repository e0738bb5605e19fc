/*
 * A confirm dialog that shows a given message and, only when the yes button is pressed, hands a
 * stored integer back to its listener; the no button just closes it.
 */
package com.milelio.fenghuangting.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.milelio.fenghuangting.R;

public class ChooseDialog extends Dialog {
	private ChooseDialogListener listener;
	private Button button_Ok,button_NO;
	private String info;
	private int index;
	/**
	 * index is unboxed into an int field, so passing null throws here; the message is only put on
	 * screen later, in onCreate.
	 */
	public ChooseDialog(Context cx, int theme, String mess, Integer index,ChooseDialogListener listener) {
		super(cx, theme);
		info = mess;
		this.listener=listener;
		this.index = index;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			setContentView(R.layout.choose_dialog);
			TextView title= (TextView) findViewById(R.id.info);
			title.setText(info);
			button_Ok = (Button) findViewById(R.id.yes);
			button_Ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// The dialog is dismissed before the listener is told, and the index given to
					// the constructor is passed back unchanged.
					dismiss();
					listener.onLeftClick(index);
				}
			});
			button_NO = (Button) findViewById(R.id.no);
			button_NO.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dismiss();
				}
			});
	}
	
}
