/*
 * A purchase confirmation dialog that shows a chapter's coin cost; yes passes the stored index to
 * the listener, while no or a cancel passes -1.
 */
package com.milelio.fenghuangting.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.milelio.fenghuangting.R;

public class PayingDialog  extends Dialog {
	private PayingDialogListener listener;
	private Button button_Ok,button_NO;
	private String money;
	private int index;
	/**
	 * index is unboxed into an int, so null throws; a real index of -1 would look the same to the
	 * listener as a refusal.
	 */
	public PayingDialog(Context cx, int theme, String money,Integer index, PayingDialogListener listener) {
		super(cx, theme);
		this.money = money;
		this.listener=listener;
		this.index = index;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			setContentView(R.layout.paying_dialog);
			// The back key cancels, which tells the listener what the no button tells it.
			setCancelable(true);
			setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					listener.onPayClick(-1);
				}
			});
			TextView title= (TextView) findViewById(R.id.info);
			// money is joined into the message as given, so for "5" the text says the chapter
			// costs 5 coins.
			title.setText("购买该章节需要花费"+money+"听币");
			button_Ok = (Button) findViewById(R.id.yes);
			button_Ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// dismiss does not fire the cancel listener, so yes reports only the index and
					// no reports -1 once.
					dismiss();
					listener.onPayClick(index);
				}
			});
		 	button_NO = (Button) findViewById(R.id.no);
			button_NO.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dismiss();
					listener.onPayClick(-1);
				}
			});
	}
	
}
