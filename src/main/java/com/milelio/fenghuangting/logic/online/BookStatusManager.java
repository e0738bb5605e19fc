/*
 * Keeps an in-memory map from book id to an integer update status, shared across the app through
 * one instance. Nothing here is persisted, so clear or process death empties it.
 */
package com.milelio.fenghuangting.logic.online;

import java.util.HashMap;
import java.util.Iterator;

/**
 * 功能：书本更新状态管理
 */
public class BookStatusManager {
	private static BookStatusManager instance;
	private HashMap<String, Integer> data;
	
	private BookStatusManager(){
		data=new HashMap<String,Integer>();
	}
	
	public static BookStatusManager getInstance(){
		if(instance ==null){
			instance=new BookStatusManager();
		}
		return instance;
	}
	
	//更新状态
	public void update(String bookId,int status){
		// A second update for the same bookId replaces the earlier status.
		data.put(bookId, status);
	}
	
	//查看是否需要更新
	public int getStatus(String key){
		if(data.containsKey(key)){
			return data.get(key);
		}else{//没有记录
			// -1 is the no-record marker, so callers can't also use -1 as a stored status.
			return -1;
		}
	}
	
	//清空
	public void clear(){
		data.clear();
	}
	
	//获取一组key
	public String getKey(){
		// The key returned depends on HashMap iteration order, not on insertion order; the method
		// returns null when the map is empty.
		Iterator<String> temp=data.keySet().iterator();
		if(temp.hasNext()){
			return temp.next();
		}
		return null;
	}
}
