/*
 * Both overloads reuse the shared LogicFace.myToast, so a new message replaces the one on screen
 * instead of queuing; if that field is still null, they throw.
 */
package com.milelio.fenghuangting.util;

import com.milelio.fenghuangting.logic.LogicFace;

/**
 * Shows short messages through the one toast LogoActivity makes.
 */
public class ToastUtil {

	public static void showShotToast(int resId) {
		LogicFace.myToast.setText(resId);
		LogicFace.myToast.show();
	}

	public static void showShotToast(String text) {
		LogicFace.myToast.setText(text);
		LogicFace.myToast.show();
	}
}
