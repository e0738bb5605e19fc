/*
 * Requests the notice list and turns the reply into NewsBean beans. The call order is
 * registerHandler, then getNewsList, which opens a dialog; the Handler then passes the reply to
 * parseList and closes the dialog. Like the chapter list, the reply has no total and no image
 * download.
 */
package com.milelio.fenghuangting.logic.online;

import android.os.Handler;

import com.milelio.fenghuangting.R;
import com.milelio.fenghuangting.logic.LogicFace;
import com.milelio.fenghuangting.service.request.Request;
import com.milelio.fenghuangting.ui.bean.NewsBean;
import com.milelio.fenghuangting.util.ProgressDialogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能：获取公告list
 */
public class NewsListManager {
	private static NewsListManager instance;
	private ProgressDialogUtil pd;
	private Handler handler=null;
	
	private NewsListManager(){
		initProgressDialogNoCancel();
	}
	
	public static NewsListManager getInstance(){
		if(instance ==null){
			instance=new NewsListManager();
		}
		return instance;
	}
	
	//注册句柄
	public void registerHandler(Handler hl){
		handler=hl;
	}

	
	/**
	 * 解析list
	 */
	public List<NewsBean> parseList(Object postResult){
		// postResult must be a JSONObject; any other type throws an uncaught ClassCastException.
		JSONObject jsonObject = (JSONObject)postResult;
		List<NewsBean> temp=new ArrayList<NewsBean>();
		boolean hasStatus=jsonObject.has("status");
		try {
			if(hasStatus){
				String status=jsonObject.getString("status");
				if(status!=null&&status.equals("1")){
					// The list comes back empty when status is missing or not "1", or when data is
					// missing; a JSONException midway returns the notices parsed so far.
					boolean hasdata=jsonObject.has("data");
					if(hasdata){
						JSONArray jsonsData = jsonObject.getJSONArray("data");
						int len=jsonsData.length();
						for (int is = 0; is < len; is++) {
							JSONObject info=jsonsData.getJSONObject(is);
							NewsBean bean=new NewsBean();
							// Keys missing from an entry leave those bean fields at their
							// defaults; the entry is still added.
							if(info.has("id")){  
								String temp01=info.getString("id");
								bean.id=temp01;
							}
							if(info.has("name")){  
								String temp01=info.getString("name");
								bean.name=temp01;
							}
							if(info.has("length")){  
								String temp01=info.getString("length");
								bean.length=temp01;
							}
							if(info.has("url")){  
								String temp01=info.getString("url");
								bean.url=temp01;
							}
							if(info.has("add_time")){  
								String temp01=info.getString("add_time");
								bean.add_time=temp01;
							}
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
	 * 发送请求
	 */
	public void getNewsList(){
		initProgressDialogNoCancel();
		pd.showProgress();
		// Always asks for page 1 with pageSize 500, so one request returns at most 500 notices and
		// later pages are never requested.
		Request req=new Request("http://api.audiobook.example:8080/ptbServer/news.php?pageNo=1&&pageSize=500");
		req.setHandler(handler);
		req.sendGetRequest();
	}
	

	/**
	 * The previous dialog reference is replaced without being closed, so close it before the next
	 * request.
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
