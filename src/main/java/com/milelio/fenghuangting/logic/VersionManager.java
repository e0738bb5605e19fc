/*
 * Fetches version information from a fixed server address and parses the reply. getVersion sends a
 * GET request whose result goes to the handler given to registerHandler, so that must be called
 * first. doVersion then turns the returned JSON object into a VersionInfo.
 */
package com.milelio.fenghuangting.logic;

import android.os.Handler;

import com.milelio.fenghuangting.service.request.Request;
import com.milelio.fenghuangting.ui.bean.VersionInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionManager {
	private static VersionManager instance;
	private Handler handler = null;

	private VersionManager() {

	}

	public static VersionManager getInstance() {
		if (instance == null) {
			instance = new VersionManager();
		}
		return instance;
	}

	public void registerHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Each key is optional, and a missing one keeps VersionInfo's default. A JSONException, such
	 * as a non-numeric type, stops parsing and returns the fields read so far.
	 */
	public VersionInfo doVersion(Object object) {
		JSONObject json = (JSONObject) object;
		VersionInfo info = new VersionInfo();
		try {
			if (json.has("version")) {
				String version = json.getString("version");
				info.version = version;
			}
			if (json.has("msg")) {
				String msg = json.getString("msg");
				info.msg = msg;
			}
			if (json.has("url")) {
				String url = json.getString("url");
				info.url = url;
			}
			if (json.has("type")) {
				int type = json.getInt("type");
				info.type = type;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return info;
	}

	public void getVersion() {
		Request req = new Request("http://www.server.example:8080/ptbServer/VersionReq");
		req.setHandler(handler);
		req.sendGetRequest();
	}
}
