/*
 * Lets a logged-in user send a feedback message and shows whether the server accepted it. The
 * commit button checks the login state and the text. It then calls sendMesg, which opens a
 * progress dialog and issues a GET request whose reply comes back to the handler field. The
 * handler closes the progress dialog, reads the JSON reply through getResult and shows a reused
 * InfoDialog. Confirming a success dialog ends the screen through onClick.
 */
package com.milelio.fenghuangting.ui.activity.more;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.milelio.fenghuangting.R;
import com.milelio.fenghuangting.logic.FusionCode;
import com.milelio.fenghuangting.logic.LogicFace;
import com.milelio.fenghuangting.service.request.Request;
import com.milelio.fenghuangting.ui.dialog.InfoDialog;
import com.milelio.fenghuangting.ui.dialog.InfoDialogListener;
import com.milelio.fenghuangting.util.ProgressDialogUtil;
import com.milelio.fenghuangting.util.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedBackActivity extends Activity implements InfoDialogListener {
    EditText content;
    Button commit;
    /**
     * Created lazily by showInfoDialog and reused for every later reply, so it stays null until
     * the first reply arrives.
     */
    InfoDialog dialog;
    /**
     * Replaced by a new instance on each send, so closeProgressDialog acts on the most recent one.
     */
    private ProgressDialogUtil pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feed_back);
        // The progress and info dialogs are built on LogicFace.currentActivity, so it must point
        // here before any send; onResume sets it again after another screen has taken it over.
        LogicFace.currentActivity = this;
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogicFace.currentActivity = this;
    }

    private void initView() {
        content = (EditText) findViewById(R.id.edit_msg);
        commit = (Button) findViewById(R.id.commit);
        commit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Trimming makes whitespace-only input count as empty, so it is refused with the
                // suggest_error toast.
                String data = content.getText().toString().trim();
                // An empty uid means no user is logged in; this check comes first, so a logged-out
                // user sees the login tip even when text was entered.
                if (!LogicFace.getInstance().uid.equals("")) {
                    if (data.equals("")) {
                        ToastUtil
                                .showShotToast(R.string.suggest_error);
                    } else {
                        sendMesg(data);
                    }
                } else {
                    ToastUtil
                            .showShotToast(R.string.no_login_tip);
                }
            }
        });
    }

    private void sendMesg(String msg) {

        initProgressDialogNoCancel();
        pd.showProgress();
        // Both the message and the uid are URL-encoded, so spaces, ampersands or non-ASCII text
        // cannot break the query string.
        Request req = new Request("http://api.example:8080/ptbServer/FeedbackReq?content=" + Uri.encode(msg)
                + "&&u_id=" + Uri.encode(LogicFace.getInstance().uid));
        // The reply is not returned here; it arrives later as a Message on handler, which closes
        // the progress dialog opened above.
        req.setHandler(handler);
        req.sendGetRequest();
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            Object object = msg.obj;
            switch (what) {
                case FusionCode.RETURN_JSONOBJECT:
                    closeProgressDialog();
                    // Any reply without a "bool" field whose string value is "1" counts as a
                    // failure.
                    boolean isOk = getResult(object);
                    if (isOk) {
                        showInfoDialog(R.string.suggest_ok);
                        // The flag is set after the dialog is shown; only a success dialog lets
                        // onClick finish the screen.
                        dialog.setSuccess(true);
                    } else {
                        showInfoDialog(R.string.suggest_fail);
                        dialog.setSuccess(false);
                    }
                    break;

                // Both network failures only close the progress dialog and toast a timeout; no
                // info dialog is shown and the text stays for another try.
                case FusionCode.NETWORK_ERROR:
                case FusionCode.NETWORK_TIMEOUT_ERROR:
                    closeProgressDialog();
                    ToastUtil
                            .showShotToast(R.string.connect_timeout);
                    break;

                default:
                    break;
            }
        };
    };

    public void initProgressDialogNoCancel() {
        pd = null;
        // Uses an empty title and the processing string as the message, built on
        // LogicFace.currentActivity.
        pd = new ProgressDialogUtil(LogicFace.currentActivity, "", LogicFace.currentActivity.getResources().getText(R.string.processing).toString(),
                false, false);
    }

    public void closeProgressDialog() {
        if (pd != null) {
            pd.closeProgress();
        }
    }

    public void showProgress() {
        if (pd != null) {
            pd.showProgress();
        }
    }

    public void showInfoDialog(int title_id) {
        if (dialog == null) {
            dialog = new InfoDialog(LogicFace.currentActivity,
                    R.style.custom_dialog, title_id, this);
        } else {
            dialog.setTitle(title_id);
        }
        dialog.show();
    }

    /**
     * Example: {"bool":"1"} gives true, {"bool":"0"} gives false, and a reply with no "bool" key
     * gives false. A JSONException is printed and also yields false.
     */
    private boolean getResult(Object obj) {
        boolean result = false;
        // The cast relies on RETURN_JSONOBJECT messages carrying a JSONObject.
        JSONObject json = (JSONObject) obj;
        if (json.has("bool")) {
            try {
                String status = json.getString("bool");
                if (status != null && status.equals("1")) {
                    result = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    public void onClick(boolean isOk) {
        // Only a true flag closes the screen; a false one leaves the typed feedback in place.
        if (isOk) {
            finish();
        }
    }
}
