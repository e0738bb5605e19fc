/*
 * Requests every chapter of one book and turns the reply into ChapterItem beans stamped with that
 * book's id and name. The call order is registerHandler, then getChapterList, which opens a
 * dialog; the Handler then passes the reply to parseList together with the same book id and its
 * name. Unlike the book list, chapters have no paging, no total and no image download.
 */
package com.milelio.fenghuangting.logic.online;

import android.os.Handler;

import com.milelio.fenghuangting.R;
import com.milelio.fenghuangting.logic.LogicFace;
import com.milelio.fenghuangting.service.request.Request;
import com.milelio.fenghuangting.ui.bean.ChapterItem;
import com.milelio.fenghuangting.util.ProgressDialogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能：获取章节list
 */
public class ChapterListManager {
	private static ChapterListManager instance;
	private ProgressDialogUtil pd;
	private Handler handler=null;
	
	private ChapterListManager(){
		initProgressDialogNoCancel();
	}
	
	public static ChapterListManager getInstance(){
		if(instance ==null){
			instance=new ChapterListManager();
		}
		return instance;
	}
	
	//注册句柄
	public void registerHandler(Handler hl){
		handler=hl;
	}

	
	/**
	 * 解析list
	 * @param id 书籍id
	 * @param name 书籍名称
	 */
	public List<ChapterItem> parseList(Object postResult,String id,String name){
		// postResult must be a JSONObject; any other type throws an uncaught ClassCastException.
		JSONObject jsonObject = (JSONObject)postResult;
		List<ChapterItem> temp=new ArrayList<ChapterItem>();
		boolean hasStatus=jsonObject.has("status");
		try {
			if(hasStatus){
				String status=jsonObject.getString("status");
				if(status!=null&&status.equals("1")){
					// The list comes back empty when status is missing or not "1", or when data is
					// missing; a JSONException midway returns the chapters parsed so far.
					boolean hasdata=jsonObject.has("data");
					if(hasdata){
						JSONArray jsonsData = jsonObject.getJSONArray("data");
						int len=jsonsData.length();
						for (int is = 0; is < len; is++) {
							JSONObject info=jsonsData.getJSONObject(is);
							ChapterItem bean=new ChapterItem();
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
							if(info.has("coin")){  
								String temp01=info.getString("coin");
								bean.coin=temp01;
							}
							// id and name come from the caller, not from the reply, so pass the
							// same id that was given to getChapterList, or the chapters end up
							// tagged with the wrong book.
							bean.b_id=id;
							bean.b_name=name;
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
	public void getChapterList(String id){
		initProgressDialogNoCancel();
		pd.showProgress();
		// id is appended without encoding, and one request returns the whole list.
		Request req=new Request("http://api.audiobook.example:8080/ptbServer/ChapterReq"+"?b_id="+id);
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
