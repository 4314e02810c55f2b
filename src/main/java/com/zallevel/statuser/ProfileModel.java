/*
 * Fetches one profile as JSON: setId must come first, then get sets the shared api's method and id
 * and returns its object.
 */
package com.zallevel.statuser;

import org.json.JSONObject;

public class ProfileModel {
	private static final String API_METHOD_NAME = "getProfile";
	private static final String API_ID_KEY = "id";
	private int id;
	
	void setId(int profile_id){
		this.id = profile_id;
	}
	
	public JSONObject get(){
		Statuser.api.setMethod(API_METHOD_NAME);
		Statuser.api.setParam(API_ID_KEY, this.id);
		return Statuser.api.getJSONObject();
	}
}
