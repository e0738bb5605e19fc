/*
 * Fetches the current hot search keywords and returns them as a list of strings. This singleton
 * shows no dialog. The call order is registerHandler, then getHot; the Handler then passes the
 * reply to parseList.
 */
package com.milelio.fenghuangting.logic.online;

import android.os.Handler;

import com.milelio.fenghuangting.service.request.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能：热词list
 */
public class HotManager {
	private static HotManager instance;
	private Handler handler=null;
	
	private HotManager(){
	}
	
	public static HotManager getInstance(){
		if(instance ==null){
			instance=new HotManager();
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
	public void getHot(){
		Request req=new Request("http://api.audiobook.example:8080/ptbServer/HotReq");
		req.setHandler(handler);
		req.sendGetRequest();
	}
	
	//解析数据
	public List<String> parseList(Object postResult){		
		// postResult must be a JSONObject; any other type throws an uncaught ClassCastException.
		JSONObject jsonObject = (JSONObject)postResult;
		List<String> temp=new ArrayList<String>();
		// The list comes back empty when status is missing or not "1", when data is missing, or
		// when a JSONException comes before the first keyword.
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
							// Entries without keyword are skipped, so five entries with one
							// keyword missing give a list of four words.
							if(info.has("keyword")){
								String word=info.getString("keyword");
								temp.add(word);
							}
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
}
