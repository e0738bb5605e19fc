/*
 * An action menu for one download item: the first button pauses or resumes depending on the item's
 * status, and the second and third buttons send fixed codes. The caller sets id and status, and
 * both can be set before the dialog is shown. setStatus also updates the first button once the
 * views exist, while onCreate applies whatever status was stored. Every button dismisses the
 * dialog after any callback.
 */
package com.milelio.fenghuangting.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.milelio.fenghuangting.R;
import com.milelio.fenghuangting.ui.bean.DownItem;

public class DownloadingDialog extends Dialog {
	private DownloadingDialogListener listener;
	private Button button_first, button_second, button_third;
	private String id;

	/**
	 * The id is sent with every action and stays null if this is never called.
	 */
	public void setId(String id) {
		this.id = id;
	}

	// download status code of the item the dialog acts on
	private int status;

	public DownloadingDialog(Context cx, int theme, DownloadingDialogListener listener) {
		super(cx, theme);
		this.listener = listener;
	}

	/**
	 * Before onCreate the button is null, so only the field is stored; a status outside the listed
	 * codes leaves the button's text and visibility as they were.
	 */
	public void setStatus(int status) {
		this.status = status;
		if (button_first != null) {
			if (status == DownItem.STATUS_DOWNLOADING) {
				button_first.setVisibility(View.VISIBLE);
				button_first.setText(R.string.download_pause);
			} else if(status == DownItem.STATUS_DOWNLOAD_FAILED || status == DownItem.STATUS_PAUSE) {
				button_first.setVisibility(View.VISIBLE);
				button_first.setText(R.string.download_consume);
			}else  if (status == DownItem.STATUS_DOWNLOAD_WAITING || status == DownItem.STATUS_PAUSEING) {
				button_first.setVisibility(View.INVISIBLE);
			}
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.downloading_dialog);
		button_first = (Button) findViewById(R.id.first);
		button_second = (Button) findViewById(R.id.second);
		button_third = (Button) findViewById(R.id.third);
		if (status == DownItem.STATUS_DOWNLOADING) {
			button_first.setVisibility(View.VISIBLE);
			button_first.setText(R.string.download_pause);
		} else if(status == DownItem.STATUS_DOWNLOAD_FAILED || status == DownItem.STATUS_PAUSE) {
			button_first.setVisibility(View.VISIBLE);
			button_first.setText(R.string.download_consume);
		}else  if (status == DownItem.STATUS_DOWNLOAD_WAITING || status == DownItem.STATUS_PAUSEING) {
			button_first.setVisibility(View.INVISIBLE);
		}
		button_first.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The status is read at click time, so a later setStatus changes the code sent;
				// any other status sends nothing and only dismisses.
				if (status == DownItem.STATUS_DOWNLOADING) {
					listener.onClick(id, "00");
				}else if(status == DownItem.STATUS_DOWNLOAD_FAILED || status == DownItem.STATUS_PAUSE) {
					listener.onClick(id, "01");
				}
				dismiss();
			}
		});
		button_second.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				listener.onClick(id, "1");
				dismiss();
			}
		});
		button_third.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				listener.onClick(id, "2");

				dismiss();
			}
		});
	}

}
