/*
 * Asks for a time in minutes and passes it to the listener only when it lies in 1 to 240;
 * otherwise a short toast explains the problem and the dialog stays open.
 */
package com.milelio.fenghuangting.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.milelio.fenghuangting.R;
import com.milelio.fenghuangting.util.ToastUtil;

public class EditDialog extends Dialog {
	private EditDialogListener listener;
	private Button button_Ok,button_NO;
	private EditText edit_time;
	public EditDialog(Context cx, int theme,  EditDialogListener listener) {
		super(cx, theme);
		this.listener=listener;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			setContentView(R.layout.edit_dialog);
			edit_time = (EditText) findViewById(R.id.edit_time);
			button_Ok = (Button) findViewById(R.id.yes);
			button_Ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
				// The text is trimmed, so input of only spaces counts as empty; for example, 30
				// passes, while 0 or 241 gets the range toast.
				String value=	edit_time.getText().toString().trim();
				if(value.equals("")){
					ToastUtil.showShotToast("时间不能为空");
				}else{
					int temp = Integer.parseInt(value);
					if(!(temp>=1 && temp<=240)){
						ToastUtil.showShotToast("时间只能在1-240分之间");
					}else{
						// The dialog closes before the callback, and only on a valid value; the no
						// button closes it without calling the listener.
						dismiss();
						listener.onLeftClick(temp);
					}
				}
					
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
