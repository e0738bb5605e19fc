package com.milelio.fenghuangting.util;

/**
 * A server reply object. The parsing and reading are done by Android's org.json; its exception is
 * turned into JSONException.
 */
public class JSONObject {

	private final org.json.JSONObject json;

	public JSONObject(String source) throws JSONException {
		try {
			json = new org.json.JSONObject(source);
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
	}

	JSONObject(org.json.JSONObject json) {
		this.json = json;
	}

	public boolean has(String name) {
		return json.has(name);
	}

	public String getString(String name) throws JSONException {
		try {
			return json.getString(name);
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
	}

	public int getInt(String name) throws JSONException {
		try {
			return json.getInt(name);
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
	}

	public JSONObject getJSONObject(String name) throws JSONException {
		try {
			return new JSONObject(json.getJSONObject(name));
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
	}

	public JSONArray getJSONArray(String name) throws JSONException {
		try {
			return new JSONArray(json.getJSONArray(name));
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
	}
}
