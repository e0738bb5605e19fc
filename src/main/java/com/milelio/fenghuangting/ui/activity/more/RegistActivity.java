/*
 * Registers a new account with email and password, behind a terms overlay and an agreement
 * checkbox, and returns the credentials to the caller on success. The protocol button shows the
 * overlay; its agree and decline buttons set the checkbox and hide it, and back also hides it
 * while it is visible. On release, the register button passes the input through Util.checkRegist
 * and the checkbox before RegistManager sends the request. Replies reach the handler registered in
 * onCreate, which shows a reused InfoDialog and closes the manager's progress dialog. Confirming a
 * success dialog returns result 0 with "email" and "pwd" extras, which LoginActivity uses to log
 * in at once.
 */
package com.milelio.fenghuangting.ui.activity.more;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.milelio.fenghuangting.R;
import com.milelio.fenghuangting.logic.FusionCode;
import com.milelio.fenghuangting.logic.LogicFace;
import com.milelio.fenghuangting.logic.more.RegistManager;
import com.milelio.fenghuangting.ui.dialog.InfoDialog;
import com.milelio.fenghuangting.ui.dialog.InfoDialogListener;
import com.milelio.fenghuangting.util.ToastUtil;
import com.milelio.fenghuangting.util.Util;

public class RegistActivity extends Activity implements InfoDialogListener {

    EditText email; // 邮箱
    EditText pwd; // 密码
    Button regist;
    /**
     * The register button sends a request only while this is checked. The user can tick it
     * directly or through the overlay buttons.
     */
    CheckBox check_tag;
    Button protocl;
    InfoDialog dialog;

    Button protocl_agree;
    Button protocl_degree;
    /**
     * The terms overlay; it is hidden with INVISIBLE rather than GONE.
     */
    View protocl_lay;

    /**
     * Registered with RegistManager in onCreate and created on the main thread, so replies are
     * handled there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            Object object = msg.obj;
            switch (what) {
                case FusionCode.RETURN_JSONOBJECT:
                    // RegistManager decides success from the reply; this screen only shows the
                    // outcome.
                    boolean isOk = RegistManager.getInstance().parseInfo(object);
                    if (isOk) {
                        showInfoDialog(R.string.regist_success);
                        // Only a success flag makes onClick return the credentials and finish.
                        dialog.setSuccess(true);
                    } else {
                        showInfoDialog(R.string.regist_fail);
                        dialog.setSuccess(false);
                    }
                    // The progress dialog is closed on both outcomes, after the info dialog is
                    // already showing.
                    RegistManager.getInstance().closeProgressDialog();
                    break;

                case FusionCode.NETWORK_ERROR:
                case FusionCode.NETWORK_TIMEOUT_ERROR:
                    // Network failures close the progress dialog and toast a timeout without
                    // showing the info dialog.
                    RegistManager.getInstance().closeProgressDialog();
                    ToastUtil
                            .showShotToast(R.string.connect_timeout);
                    break;

                default:
                    break;
            }
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.regist);
        LogicFace.currentActivity = this;
        initView();
        // Registered after initView; a request can only start from a later button release, so the
        // handler is in place first.
        RegistManager.getInstance().registerHandler(handler);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogicFace.currentActivity = this;
    }

    private void initView() {

        // 初始协议页面
        check_tag = (CheckBox) findViewById(R.id.tag);
        protocl_agree = (Button) findViewById(R.id.agree);
        protocl_degree = (Button) findViewById(R.id.reagree);
        protocl_lay = findViewById(R.id.pro);

        email = (EditText) findViewById(R.id.edit_email);
        pwd = (EditText) findViewById(R.id.edit_pwd);
        protocl = (Button) findViewById(R.id.protocol);
        protocl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opening the overlay does not change the checkbox; only the overlay's two buttons
                // do.
                protocl_lay.setVisibility(View.VISIBLE);
            }
        });
        regist = (Button) findViewById(R.id.regist);
        regist.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    regist.setTextColor(Color.WHITE);
                }
                // Color feedback on press and release matches LoginActivity. Returning false keeps
                // the button's default touch handling.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    regist.setTextColor(Color.BLACK);
                    String email_info = email.getText().toString().trim();
                    String pwd_info = pwd.getText().toString().trim();
                    // The input is checked before the agreement, so proto_error is shown only when
                    // the input passes but the box is unchecked.
                    if (Util.checkRegist(email_info,
                            pwd_info)) {
                        if (check_tag.isChecked()) {
                            RegistManager.getInstance().regist(email_info, pwd_info);
                        } else {
                            ToastUtil.showShotToast(R.string.proto_error);
                        }
                    }
                }
                return false;
            }
        });

        protocl_agree.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both overlay buttons hide it. This one checks check_tag, which the register
                // button requires.
                check_tag.setChecked(true);
                protocl_lay.setVisibility(View.INVISIBLE);
            }
        });

        protocl_degree.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // This one leaves check_tag unchecked, so the register button will refuse until it
                // is checked.
                check_tag.setChecked(false);
                protocl_lay.setVisibility(View.INVISIBLE);
            }
        });

    }

    public void showInfoDialog(int title_id) {
        if (dialog == null) {
            dialog = new InfoDialog(LogicFace.currentActivity, R.style.custom_dialog, title_id, this);
        } else {
            dialog.setTitle(title_id);
        }
        dialog.show();
    }

    @Override
    public void onClick(boolean isOk) {
        if (isOk) {
            // The extra keys "email" and "pwd" must match what LoginActivity.onActivityResult
            // reads.
            Intent i = new Intent();
            i.putExtra("email", email.getText().toString());
            i.putExtra("pwd", pwd.getText().toString());
            // Result code 0 equals RESULT_CANCELED, so the caller tells success from a back press
            // by whether an intent is attached.
            setResult(0, i);
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back only hides the overlay while it is visible; otherwise default handling closes the
        // screen without setting any data.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && protocl_lay.getVisibility() == View.VISIBLE) {
            protocl_lay.setVisibility(View.INVISIBLE);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
