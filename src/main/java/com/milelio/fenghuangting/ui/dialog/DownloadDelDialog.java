/*
 * A confirm dialog that reuses the choose_dialog layout: it shows a message and, on yes, hands the
 * string id given at construction to its listener, while no only closes it.
 */
package com.milelio.fenghuangting.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.milelio.fenghuangting.R;

public class DownloadDelDialog extends Dialog {
    private DownloadDelDialogListener listener;
    private Button button_Ok, button_NO;
    private String info;
    private String id;


    /**
     * The id is kept as given and passed back untouched, so a null here reaches the listener as
     * null.
     */
    public DownloadDelDialog(Context cx, int theme, String mess, String id, DownloadDelDialogListener listener) {
        super(cx, theme);
        info = mess;
        this.listener = listener;
        this.id = id;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_dialog);
        TextView title = (TextView) findViewById(R.id.info);
        title.setText(info);
        button_Ok = (Button) findViewById(R.id.yes);
        button_Ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dismiss();
                // Dismiss runs first, then the listener gets the id; pressing no or closing the
                // dialog another way never calls the listener.
                listener.onLeftClick(id);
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
