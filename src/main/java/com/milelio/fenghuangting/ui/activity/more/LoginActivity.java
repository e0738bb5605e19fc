/*
 * Logs a user in with email and password, and hands off to registration, whose returned
 * credentials trigger an automatic login. The two buttons react to touch rather than click: they
 * turn white on press and act on release. Login requests go through the LoginManager singleton,
 * which reports replies to the handler registered in onCreate. That handler asks LoginManager to
 * parse the reply, shows a reused InfoDialog with the outcome and closes the manager's progress
 * dialog. Confirming a success dialog sets result 0 and finishes the screen.
 */
package com.milelio.fenghuangting.ui.activity.more;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.milelio.fenghuangting.R;
import com.milelio.fenghuangting.logic.FusionCode;
import com.milelio.fenghuangting.logic.LogicFace;
import com.milelio.fenghuangting.logic.more.LoginManager;
import com.milelio.fenghuangting.ui.dialog.InfoDialog;
import com.milelio.fenghuangting.ui.dialog.InfoDialogListener;
import com.milelio.fenghuangting.util.ToastUtil;
import com.milelio.fenghuangting.util.Util;

public class LoginActivity extends Activity implements InfoDialogListener {
    EditText name; // 邮箱
    EditText pwd; // 密码
    Button login;
    Button regist;
    InfoDialog dialog;
    /**
     * Registered with LoginManager in onCreate; it is created on the main thread, so replies are
     * handled there and may touch views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            Object object = msg.obj;
            switch (what) {
                case FusionCode.RETURN_JSONOBJECT:
                    // LoginManager decides success from the reply object; this screen only shows
                    // the outcome.
                    boolean isOk = LoginManager.getInstance().parseInfo(object);
                    if (isOk) {
                        showInfoDialog(R.string.login_success);
                        // The flag is set after show; onClick finishes the screen only for a
                        // success dialog.
                        dialog.setSuccess(true);
                    } else {
                        showInfoDialog(R.string.login_fail);
                        dialog.setSuccess(false);
                    }
                    // The progress dialog is closed on both outcomes, after the info dialog is
                    // already showing.
                    LoginManager.getInstance().closeProgressDialog();
                    break;

                case FusionCode.NETWORK_ERROR:
                case FusionCode.NETWORK_TIMEOUT_ERROR:
                    // Network failures close the progress dialog and toast a timeout without
                    // showing the info dialog.
                    LoginManager.getInstance().closeProgressDialog();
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
        setContentView(R.layout.login);
        LogicFace.currentActivity = this;
        initView();
        // Registered after initView. A login can only start later, from a button release or
        // onActivityResult, so the handler is in place before any reply.
        LoginManager.getInstance().registerHandler(handler);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogicFace.currentActivity = this;
    }

    private void initView() {
        name = (EditText) findViewById(R.id.edit_name);
        pwd = (EditText) findViewById(R.id.edit_pwd);
        login = (Button) findViewById(R.id.login);
        regist = (Button) findViewById(R.id.regist);
        login.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The text goes white on press and back to black on release. Returning false
                // leaves the button's normal touch handling in place.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    login.setTextColor(Color.WHITE);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    login.setTextColor(Color.BLACK);
                    String name_info = name.getText().toString().trim();
                    String pwd_info = pwd.getText().toString().trim();
                    // When Util.checkLogin rejects the input, no request is sent.
                    if (Util.checkLogin(name_info,
                            pwd_info)) {
                        LoginManager.getInstance().login(name_info, pwd_info);
                    }
                }
                return false;
            }
        });

        regist.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    regist.setTextColor(Color.WHITE);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    regist.setTextColor(Color.BLACK);
                    Intent i = new Intent(LoginActivity.this, RegistActivity.class);
                    // Request code 0 is never checked on return; onActivityResult relies on the
                    // result code and extras instead.
                    startActivityForResult(i, 0);
                }
                return false;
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
            // Reports result 0 to whichever screen started login before closing.
            setResult(0);
            finish();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RegistActivity returns result 0 with an intent on success. A back press yields
        // RESULT_CANCELED, which is also 0 but carries no intent, so the data null check tells the
        // two apart.
        if (resultCode == 0 && data != null) {
            String name_value = null;
            String pwd_value = null;
            if (data.hasExtra("email")) {
                name_value = data.getStringExtra("email");
                name.setText(name_value);
            }
            if (data.hasExtra("pwd")) {
                pwd_value = data.getStringExtra("pwd");
                pwd.setText(pwd_value);
            }

            // Each field is filled when its extra is present, but login is attempted only when
            // both the email and the password came back.
            if (name_value != null && pwd_value != null) {
                LoginManager.getInstance().login(name_value, pwd_value);
            }
        }
    }

}
