/*
 * Shows and edits playback settings held in LogicFace: auto-play, the sleep timer switch and the
 * sleep delay in minutes. initData copies the stored values into the checkboxes and label after
 * initView has attached listeners. Because of that order, a stored true value fires its listener
 * and is saved again. The time row and its button both open an EditDialog, but only while the
 * sleep box is checked. The dialog reports the chosen minutes through onLeftClick, which updates
 * the label and saves them.
 */
package com.milelio.fenghuangting.ui.activity.more;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.milelio.fenghuangting.R;
import com.milelio.fenghuangting.logic.LogicFace;
import com.milelio.fenghuangting.ui.dialog.EditDialog;
import com.milelio.fenghuangting.ui.dialog.EditDialogListener;
import com.milelio.fenghuangting.util.ToastUtil;

public class SettingActivity extends Activity implements EditDialogListener {
    CheckBox autoPlay;
    CheckBox isOpen;
    View setTime;
    Button setTime_btn;
    TextView sleep_info;
    /**
     * Created on first use and reused for every later open.
     */
    private EditDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);
        LogicFace.currentActivity = this;
        initView();
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogicFace.currentActivity = this;
    }

    private void initView() {

        autoPlay = (CheckBox) findViewById(R.id.auto);
        isOpen = (CheckBox) findViewById(R.id.isOpen);
        setTime = findViewById(R.id.five);
        setTime_btn = (Button) findViewById(R.id.set_time);
        sleep_info = (TextView) findViewById(R.id.info_third);

        autoPlay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                // Each toggle is saved at once; there is no separate save step.
                LogicFace.getInstance().saveAuto(autoPlay.isChecked());
            }
        });
        isOpen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                // Unchecking turns the sleep timer off and blocks the time dialog, but the saved
                // minutes are left unchanged.
                LogicFace.getInstance().openSleep(isOpen.isChecked());
            }
        });

        setTime.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The row and the button share this check; both show setting_time_error while the
                // timer is off.
                if (isOpen.isChecked()) {
                    showDialog();
                } else {
                    ToastUtil
                            .showShotToast(R.string.setting_time_error);
                }
            }
        });

        setTime_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isOpen.isChecked()) {
                    showDialog();
                } else {
                    ToastUtil
                            .showShotToast(R.string.setting_time_error);
                }
            }
        });

    }

    private void initData() {
        // setChecked fires the listener only when the state changes. The boxes start unchecked, so
        // only true values are written back.
        if (LogicFace.getInstance().isAuto) {
            autoPlay.setChecked(true);
        } else {
            autoPlay.setChecked(false);
        }

        if (LogicFace.getInstance().isSleep) {
            isOpen.setChecked(true);
        } else {
            isOpen.setChecked(false);
        }
        // The label shows the stored minutes, for example 30 gives "等待睡眠时间(30分)".
        sleep_info.setText("等待睡眠时间(" + LogicFace.getInstance().sleep_time + "分)");
    }

    private void showDialog() {
        if (dialog == null) {
            dialog = new EditDialog(this, R.style.custom_dialog, this);
        }
        dialog.show();
    }

    @Override
    public void onLeftClick(int value) {
        // The label is updated before the value is saved, using the same format as initData.
        sleep_info.setText("等待睡眠时间(" + value + "分)");
        LogicFace.getInstance().saveSleepTime(value);
    }
}
