/*
 * Shows the "more" menu and routes each row to a screen, swapping in a list with a log-off entry
 * while a user is logged in. initData builds the adapter from FusionCode.settings, and onResume
 * replaces its rows with settings_logoff whenever uid is non-empty. onLeftClick logs the user off
 * and restores the settings rows. onItemClick maps positions 0 to 6 to fixed screens, so both
 * arrays must keep that row order. Back switches the tab host to "tab1" instead of closing this
 * screen.
 */
package com.milelio.fenghuangting.ui.activity.more;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.milelio.fenghuangting.R;
import com.milelio.fenghuangting.logic.FusionCode;
import com.milelio.fenghuangting.logic.LogicFace;
import com.milelio.fenghuangting.logic.MusicSceneRecoverManager;
import com.milelio.fenghuangting.logic.PageManager;
import com.milelio.fenghuangting.ui.adapter.ListAdapter;
import com.milelio.fenghuangting.ui.bean.FirstListBean;
import com.milelio.fenghuangting.ui.dialog.ChooseDialog;
import com.milelio.fenghuangting.ui.dialog.ChooseDialogListener;
import com.milelio.fenghuangting.util.Util;

import java.util.ArrayList;
import java.util.List;

public class MoreActivity extends Activity implements AdapterView.OnItemClickListener,
        ChooseDialogListener {

    private ListView list;
    private ListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more);
        LogicFace.currentActivity = this;
        initView();
        // initView must run first because initData attaches the adapter to list. onResume in turn
        // relies on the adapter created here.
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogicFace.currentActivity = this;
        // 已登录时显示带注销项的列表
        if (!LogicFace.getInstance().uid.equals("")) {
            // Rebuilt on every resume, so a login made on another screen shows at once. When uid
            // is empty the rows are left as they are.
            int len = FusionCode.settings_logoff.length;
            List<FirstListBean> beans = new ArrayList<FirstListBean>();
            for (int i = 0; i < len; i++) {
                FirstListBean bean = new FirstListBean();
                bean.name = FusionCode.settings_logoff[i];
                beans.add(bean);
            }
            adapter.setList(beans);
            adapter.notifyDataSetChanged();
        }
    }

    private void initView() {
        list = (ListView) findViewById(R.id.list);
        list.setOnItemClickListener(this);
    }

    private void initData() {
        int len = FusionCode.settings.length;
        List<FirstListBean> beans = new ArrayList<FirstListBean>();
        for (int i = 0; i < len; i++) {
            FirstListBean bean = new FirstListBean();
            bean.name = FusionCode.settings[i];
            beans.add(bean);
        }
        // The adapter is kept in a field so onResume and onLeftClick can swap its rows without
        // rebuilding it.
        adapter = new ListAdapter(false);
        adapter.setList(beans);
        list.setAdapter(adapter);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            LogicFace.tabHost.setCurrentTabByTag("tab1");
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Positions index the rows shown. Row 1 opens login when logged out; when logged in, it
        // asks for confirmation before logging off.
        switch (position) {
            case 0:
                Util.startActivity(MoreActivity.this,
                        SettingActivity.class, null, null);
                break;
            case 1:
                if (LogicFace.getInstance().uid.equals("")) {
                    Util.startActivity(MoreActivity.this,
                            LoginActivity.class, null, null);
                } else {
                    // The index -1 given to the dialog comes back to onLeftClick, which acts only
                    // on that value.
                    new ChooseDialog(LogicFace.currentActivity,
                            R.style.custom_dialog, "确定注销帐号？", -1, this).show();
                }
                break;
            case 2:
                Util.startActivity(MoreActivity.this,
                        FavListActivity.class, null, null);
                break;
            case 3:
                Util.startActivity(MoreActivity.this,
                        DownloadingActivity.class, null, null);
                break;
            case 4:
                Util.startActivity(MoreActivity.this, AppActivity.class, null, null);
                break;
            case 5:
                Util.startActivity(MoreActivity.this,
                        AboutActivity.class, null, null);
                break;
            case 6:
                Util.startActivity(MoreActivity.this,
                        FeedBackActivity.class, null, null);
                break;

            default:
                break;
        }
    }

    @Override
    public void onLeftClick(int index) {
        // 注销账号
        if (index == -1) {
            // Playback is stopped and the notification removed before the user's state is cleared.
            LogicFace.getInstance().getPlayerEngineInterface().stop();
            LogicFace.getInstance().uid = "";
            LogicFace.getInstance().service.removeNotify();
            // 当前播放信息
            PageManager.getInstance().setPageType(0);
            PageManager.getInstance().saveChapterData("", "");
            MusicSceneRecoverManager.getInstance().setPlayingId("");
            // 重新显示
            int len = FusionCode.settings.length;
            List<FirstListBean> beans = new ArrayList<FirstListBean>();
            for (int i = 0; i < len; i++) {
                FirstListBean bean = new FirstListBean();
                bean.name = FusionCode.settings[i];
                beans.add(bean);
            }
            adapter.setList(beans);
            adapter.notifyDataSetChanged();
        }
    }
}
