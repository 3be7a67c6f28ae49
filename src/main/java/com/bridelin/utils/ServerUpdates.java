/*
 * Builds GET addresses on the server base address, for notification reports and push-id
 * registration, and runs each one through RequestTask. The click report is sent without waiting.
 * The other three calls use get(), so they block the calling thread until the task ends. Failures
 * are only printed, and the string-returning methods then return "".
 */
package com.bridelin.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

public class ServerUpdates {
	
	String projectUrl;
	
	public ServerUpdates(String url) {
		this.projectUrl = url;
	}
	
	public String getProjectUrl() {
		return projectUrl;
	}
	
	public void setProjectUrl(String projectUrl) {
		this.projectUrl = projectUrl;
	}
	
	public void updateServerNotifyClicked(int id, int userid, String device) {
		try {
			// The device name is URL-encoded so spaces and symbols survive in the query; if
			// encoding throws, the raw name is used.
			device = URLEncoder.encode(device,"utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		String resultUrl = projectUrl+"/appServer/updateNotif/?id="+id+"&userid="+userid+"&device="+device+"&type=click";
		// The request is not awaited and its result is discarded.
		new RequestTask().execute(resultUrl);
	}

	public String addRegisteredGCMid(String gcmId, String device) {
		try {
			device = URLEncoder.encode(device,"utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		// This is the default locale's language code, e.g. "en".
		String iso2 = Locale.getDefault().getLanguage();
		// gcmId is inserted as is, without encoding.
		String resultUrl = projectUrl+"/appServer/addRegisteredGCMid/?gcmid="+gcmId+"&device="+device+"&iso2="+iso2;
		String data = "";
		try {
			// data stays "" when get throws; otherwise it holds whatever the task returned.
			data = new RequestTask().execute(resultUrl).get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		return data;
	}

	public String updateRegisteredGCMid(String gcmId, int userId) {
		// Neither value is URL-encoded here.
		String resultUrl = projectUrl+"/appServer/bindGCMidWithUserid/?gcmid="+gcmId+"&userid="+userId;
		String data = "";
		try {
			data = new RequestTask().execute(resultUrl).get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		return data;
	}
	
	public void updateServerNotifySended(int id, int userid, String device) {
		try {
			device = URLEncoder.encode(device,"utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		String resultUrl = projectUrl+"/appServer/updateNotif/?id="+id+"&userid="+userid+"&device="+device+"&type=send";
		try {
			// The call waits for the request to finish but ignores the response.
			new RequestTask().execute(resultUrl).get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
	}

}
