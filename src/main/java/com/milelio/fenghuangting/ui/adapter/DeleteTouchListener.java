package com.milelio.fenghuangting.ui.adapter;

import android.view.MotionEvent;
import android.view.View;

import com.milelio.fenghuangting.R;
import com.milelio.fenghuangting.logic.LogicFace;
import com.milelio.fenghuangting.ui.dialog.ChooseDialog;
import com.milelio.fenghuangting.ui.dialog.ChooseDialogListener;

/**
 * A row's delete button, as ChapterAdapter's delete_s: on release it asks in a ChooseDialog
 * whether to delete the row whose position is the button's tag. The current activity answers the
 * dialog and gets the row position back.
 */
abstract class DeleteTouchListener implements View.OnTouchListener {

	/** The name the dialog asks about. */
	abstract String name(int position);

	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			v.setBackgroundResource(R.drawable.delete_single_focus);
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			v.setBackgroundResource(R.drawable.delete_single_unfocus);
			Integer temp = (Integer) v.getTag();
			new ChooseDialog(LogicFace.currentActivity, R.style.custom_dialog,
					"确定删除" + name(temp) + "?", temp,
					(ChooseDialogListener) LogicFace.currentActivity).show();
		}
		return false;
	}
}
