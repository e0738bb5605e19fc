/*
 * Requests one page of books for a category and turns the reply into BookItem beans. It also
 * records the server's total count and starts a cover download for any cover not already stored
 * locally. The call order is registerHandler, then getBookList, which opens a dialog; the Handler
 * then passes the reply to parseList, and getTotal reads the count from the most recent parse. The
 * total field is shared across calls and is overwritten only when a reply carries it.
 */
package com.milelio.fenghuangting.logic.online;

import android.os.Handler;

import com.milelio.fenghuangting.R;
import com.milelio.fenghuangting.logic.LogicFace;
import com.milelio.fenghuangting.service.request.Request;
import com.milelio.fenghuangting.ui.bean.BookItem;
import com.milelio.fenghuangting.util.ProgressDialogUtil;
import com.milelio.fenghuangting.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能：获取书籍list
 */
public class BookListManager {
	private static BookListManager instance;
	private ProgressDialogUtil pd;
	private Handler handler=null;
	/**
	 * Starts at 0 and keeps the previous reply's value when a reply lacks total or its status
	 * isn't "1".
	 */
	private int total;
	
	private BookListManager(){
		initProgressDialogNoCancel();
	}
	
	public static BookListManager getInstance(){
		if(instance ==null){
			instance=new BookListManager();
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
	public List<BookItem> parseList(Object postResult){
		// postResult must be a JSONObject; any other type throws an uncaught ClassCastException.
		JSONObject jsonObject = (JSONObject)postResult;
		List<BookItem> temp=new ArrayList<BookItem>();
		boolean hasStatus=jsonObject.has("status");
		try {
			if(hasStatus){
				String status=jsonObject.getString("status");
				if(status!=null&&status.equals("1")){
					boolean hasdata=jsonObject.has("data");
					if(hasdata){
						//获取数量
						if(jsonObject.has("total")){
							// A non-numeric total makes getInt throw before any book is parsed, so
							// the method returns an empty list.
							total=jsonObject.getInt("total");
						}
						//获取列表
						JSONArray jsonsData = jsonObject.getJSONArray("data");
						int len=jsonsData.length();
						for (int is = 0; is < len; is++) {
							JSONObject info=jsonsData.getJSONObject(is);
							BookItem bean=new BookItem();
							if(info.has("id")){
								String temp01=info.getString("id");
								bean.id=temp01;
							}
							if(info.has("name")){
								String temp01=info.getString("name");
								bean.name=temp01;
							}
							if(info.has("image")){
								String temp01=info.getString("image");
								bean.img_url=temp01;
							}
							if(info.has("author")){
								String temp01=info.getString("author");
								bean.author=temp01;
							}
							if(info.has("announcer")){
								String temp01=info.getString("announcer");
								bean.announcer=temp01;
							}
							if(info.has("score")){
								String temp01=info.getString("score");
								bean.score=temp01;
							}
							if(info.has("content")){
								String temp01=info.getString("content");
								bean.content=temp01;
								// Removes the literal text %5Cr%5Cn from the content.
								bean.content=bean.content.replaceAll("%5Cr%5Cn", "");//去掉编码后的换行符
							}
							if(info.has("add_time")){
								String temp01=info.getString("add_time");
								bean.add_time=temp01;
							}
							if(info.has("url")){
								String temp01=info.getString("url");
								bean.url=temp01;
							}
							
							if(info.has("coin")){
								String temp01=info.getString("coin");
								bean.coin=temp01;
							}
							
							if(info.has("length")){
								String temp01=info.getString("length");
								bean.length=temp01;
							}
							
							if(info.has("c_id")){
								String temp01=info.getString("c_id");
								bean.c_id=temp01;
							}
							
							// Each bean keeps the list Handler as well as its own picHandler for
							// the cover reply.
							bean.updateHandler=handler;
							//内容图片，本地没有时才下载
							if(!Util.hasPic(Util.getImgFileName(bean.img_url))){
								getPic(bean);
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
	
	//获取总数
	public int getTotal(){
		return total;
	}
	
	/**
	 * 发送请求
	 */
	public void getBookList(String cId,String pageNo){
		initProgressDialogNoCancel();
		pd.showProgress();
		// pageSize is fixed at 10, so a total of 25 means pages 1 to 3, the last holding 5 items.
		// cId and pageNo are appended without encoding, so they must already be URL-safe.
		Request req=new Request("http://api.audiobook.example:8080/ptbServer/BookReq"+"?c_id="+cId+"&&pageNo="+pageNo+"&&pageSize=10");
		req.setHandler(handler);
		req.sendGetRequest();
	}
	
	//获取图片
	public void getPic(BookItem bean){
		// The cover reply goes to the bean's picHandler, not to the registered list Handler.
		Request temp=new Request(bean.img_url);
		temp.setHandler(bean.picHandler);
		temp.sendPicRequest();
	}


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
