/*
 * Gives one shared access point to the recently-listened records held by LatestDBHelper; each
 * method forwards to a single helper call. The helper is created once, together with the instance.
 */
package com.milelio.fenghuangting.logic.online;

import com.milelio.fenghuangting.db.LatestDBHelper;
import com.milelio.fenghuangting.ui.bean.LatestInfo;

import java.util.List;

/**
 * 功能：最新听过的管理
 */
public class LatestManager {
	private static LatestManager instance;
	private LatestDBHelper db;
	
	private LatestManager(){
		 db=new LatestDBHelper();
	}
	
	public static LatestManager getInstance(){
		if(instance ==null){
			instance=new LatestManager();
		}
		return instance;
	}
	
	//是否有数据
	public boolean hasData(String id){
		// Looks the record up by the same id that delData takes.
		return db.isExist(id);
	}
	
	//添加数据
	public void addData(LatestInfo bean){
		db.addInfo(bean);
	}
	
	//删除指定数据
	public void delData(String id){
		db.remove(id);
	}
	
	//清空
	public void delAll(){
		db.remove();
	}
	
	//update
	public void updateDb(LatestInfo bean){
		db.updateNodeToDB(bean);
	}
	
	//get all from db
	public List<LatestInfo> getAllFromDb(){
		return db.getInfo();
		
	}
}
