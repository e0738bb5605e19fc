/*
 * Shows the about layout and stores itself in LogicFace.currentActivity on create and on each
 * resume. Code that reads that field therefore sees this screen while it is in front.
 */
package com.milelio.fenghuangting.ui.activity.more;

import android.app.Activity;
import android.os.Bundle;

import com.milelio.fenghuangting.R;
import com.milelio.fenghuangting.logic.LogicFace;

/**
 * 关于我们
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		LogicFace.currentActivity = this;
	}

	@Override
	protected void onResume() {
		super.onResume();
		LogicFace.currentActivity = this;
	}
}
