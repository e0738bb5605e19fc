/*
 * Fetches the recommended-app list from the server, turns its JSON reply into AppInfo beans, and
 * starts an icon download for each bean. A caller registers a Handler first, then calls getList,
 * which opens a progress dialog and sends a GET request whose reply goes to that Handler. The
 * Handler's owner then passes the reply object to parseList and closes the dialog. The single
 * shared instance keeps the last registered Handler, and parseList also copies it into every bean
 * it builds.
 */
package com.milelio.fenghuangting.logic.more;

import android.os.Handler;

import com.milelio.fenghuangting.R;
import com.milelio.fenghuangting.logic.LogicFace;
import com.milelio.fenghuangting.service.request.Request;
import com.milelio.fenghuangting.ui.bean.AppInfo;
import com.milelio.fenghuangting.util.ProgressDialogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能：app管理
 */
public class AppManager {
	/**
	 * Built on the first getInstance call, and its constructor builds a dialog, so
	 * LogicFace.currentActivity must already be set by then.
	 */
	private static AppManager instance;
	private ProgressDialogUtil pd;
	/**
	 * Receives the list reply and is copied into each parsed bean as updateHandler; it stays null
	 * until registerHandler is called.
	 */
	private Handler handler=null;
	
	private AppManager(){
		initProgressDialogNoCancel();
	}
	
	public static AppManager getInstance(){
		if(instance ==null){
			instance=new AppManager();
		}
		return instance;
	}
	
	//注册句柄
	public void registerHandler(Handler hl){
		handler=hl;
	}

	/**
	 * 发送请求
	 */
	public void getList(){
		// The dialog is rebuilt on every request, so it is bound to the activity that is current
		// now rather than the one present at construction.
		initProgressDialogNoCancel();
		pd.showProgress();
		Request req=new Request("http://api.audiobook.example:8080/ptbServer/RecommendReq");
		req.setHandler(handler);
		req.sendGetRequest();
	}
	
	//解析数据
	public List<AppInfo> parseList(Object postResult){		
		// postResult must be a JSONObject; any other type throws ClassCastException, which is not
		// caught here.
		JSONObject jsonObject = (JSONObject)postResult;
		List<AppInfo> temp=new ArrayList<AppInfo>();
		// The list comes back empty when status is missing or not "1", or when data is missing; a
		// JSONException midway returns the beans parsed before it.
		boolean hasStatus=jsonObject.has("status");
		try {
			if(hasStatus){
				String status=jsonObject.getString("status");
				if(status!=null&&status.equals("1")){
					boolean hasdata=jsonObject.has("data");
					if(hasdata){
						JSONArray jsonsData = jsonObject.getJSONArray("data");
						int len=jsonsData.length();
						for (int is = 0; is < len; is++) {
							JSONObject info=jsonsData.getJSONObject(is);
							AppInfo bean=new AppInfo();
							if(info.has("id")){  
								String temp01=info.getString("id");
								bean.id=temp01;
							}
							if(info.has("name")){  
								String temp01=info.getString("name");
								bean.name=temp01;
							}
							if(info.has("description")){  
								String temp01=info.getString("description");
								bean.description=temp01;
								// Removes the literal text %5Cr%5Cn wherever it appears in the
								// description.
								bean.description=bean.description.replaceAll("%5Cr%5Cn", "");//去掉编码后的换行符
							}
							if(info.has("url")){  
								String temp01=info.getString("url");
								bean.url=temp01;
							}
							if(info.has("icon")){  
								String temp01=info.getString("icon");
								bean.icon=temp01;
							}
							bean.updateHandler=handler;
							// The icon reply goes to bean.picHandler, not to the registered
							// Handler.
							getPic(bean);
							temp.add(bean);
						}
						return temp;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return temp;
	}
	
	/**
	 * 获取图片
	 */
	public void getPic(AppInfo bean){
		Request temp=new Request(bean.icon);
		temp.setHandler(bean.picHandler);
		temp.sendPicRequest();
	}

	/**
	 * The previous dialog reference is dropped without being closed, so close it with
	 * closeProgressDialog before a new request replaces it.
	 */
	public void initProgressDialogNoCancel() {
		pd=null;
		pd = new ProgressDialogUtil(LogicFace.currentActivity, "",LogicFace.currentActivity.getResources().getText(R.string.processing).toString(), false, false);
	}

	public void closeProgressDialog() {
		if(pd != null) {
			pd.closeProgress();
		}
	}

	public void showProgress() {
		if(pd != null) {
			pd.showProgress();
		}
	}
}
