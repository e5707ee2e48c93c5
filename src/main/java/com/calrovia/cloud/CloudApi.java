/*
 * Builds and sends requests to a cloud service for accounts, members, devices, goals and
 * measurement records, and hands each request to ApiClient with the caller's callback. Most
 * session methods read ApiClient.sessionId and make a millisecond timestamp and a random nonce.
 * They sign these with sign() over ApiClient.authToken and put all four values into the query
 * string through buildSignedUrlWithSession. They then post a JSON body made by a builder class or
 * built inline. Other calls, such as sign-up, username checks, captcha, version lookup and
 * password recovery, post unsigned to ServerConfig.baseUrl plus a path. login signs with
 * signWithSecret instead. The static carrier and appName fields are shared by several request
 * bodies, so they should be set before those calls.
 */
package com.calrovia.cloud;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.calrovia.cloud.callback.RawResponseCallback;
import com.calrovia.cloud.callback.ResponseCallback;
import com.calrovia.cloud.json.AccountJsonBuilder;
import com.calrovia.cloud.json.BPRecordJsonBuilder;
import com.calrovia.cloud.json.DeviceJsonBuilder;
import com.calrovia.cloud.json.DeviceMemberJsonBuilder;
import com.calrovia.cloud.json.HeightRecordJsonBuilder;
import com.calrovia.cloud.json.MemberGoalJsonBuilder;
import com.calrovia.cloud.json.MemberJsonBuilder;
import com.calrovia.cloud.json.PedometerRecordJsonBuilder;
import com.calrovia.cloud.json.RecordUploadBuilder;
import com.calrovia.cloud.json.WeightRecordJsonBuilder;
import com.calrovia.dp.bean.Account;
import com.calrovia.dp.bean.BPRecord;
import com.calrovia.dp.bean.Device;
import com.calrovia.dp.bean.HeightRecord;
import com.calrovia.dp.bean.Member;
import com.calrovia.dp.bean.MemberGoal;
import com.calrovia.dp.bean.PedometerRecord;
import com.calrovia.dp.bean.SleepTime;
import com.calrovia.dp.bean.WeightRecord;
import com.calrovia.dp.util.SignUtil;
import com.calrovia.log.Logger;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudApi {

	/**
	 * Sent in the bodies of the unsigned account calls, version lookup, device picture lookup and
	 * login. A null value leaves the key out of the JSON, because org.json's put removes a key
	 * whose value is null.
	 */
	public static String carrier = null;
	public static String appName = null;

	/**
	 * One SecureRandom is shared by all calls; SecureRandom is safe to use from several threads at
	 * once.
	 */
	private static final SecureRandom NONCE_RANDOM = new SecureRandom();

	/**
	 * Returns a decimal string from 0 to 2147483646, so a nonce has at most ten digits and is
	 * never negative. Each signed request draws a fresh one.
	 */
	private static String newNonce() {
		return Integer.toString(NONCE_RANDOM.nextInt(Integer.MAX_VALUE));
	}
	
	/**
	 * Puts the token, timestamp and nonce in lexicographic order before joining them, so the
	 * server only needs the three values to rebuild the same string. For example, token "ab",
	 * timestamp "1000" and nonce "42" sort to "1000", "42", "ab". A null ApiClient.authToken makes
	 * Arrays.sort throw NullPointerException.
	 */
	protected static String sign(String timestamp, String nonce) {
		String[] arr = new String[] { ApiClient.authToken, timestamp, nonce };
		Arrays.sort(arr);
		return SignUtil.digest(SignUtil.concat(arr));
	}

	/**
	 * Same sort, join and digest as sign(), but with a caller-supplied secret in place of
	 * ApiClient.authToken. login uses it before any token exists.
	 */
	protected static String signWithSecret(String timestamp, String nonce, String secret) {
		String[] arr = new String[]{secret, timestamp, nonce};
		Arrays.sort(arr);
		return SignUtil.digest(SignUtil.concat(arr));
	}

	
	private static String buildSignedUrlWithSession(String baseUrl, String api,
			String signature, String timestamp, String nonce, String sessionId) {
		String url = baseUrl + api;
		StringBuffer sb = new StringBuffer();

		sb.append(url).append("?");
		sb.append("signature=" + signature).append("&");
		sb.append("timestamp=" + timestamp).append("&");
		sb.append("nonce=" + nonce).append("&");
		sb.append("sessionId=" + sessionId);

		return sb.toString();
	}
	
	private static String buildSignedUrl(
			String baseUrl,
			String api,
			String signature,
			String timestamp, 
			String nonce) {
		String url = baseUrl + api;
		StringBuffer sb = new StringBuffer();

		sb.append(url).append("?");
		sb.append("signature="+signature).append("&");
		sb.append("timestamp="+timestamp).append("&");
		sb.append("nonce="+nonce).append("&");

		return sb.toString();
	}


	private static String appendParams(String url, LinkedHashMap<String, String> params) {
		if(params == null) {
			return url;
		}
		for(Object key: params.keySet()) {
			if(url.indexOf("?") == -1) {
				url += "?" + key + "=" + params.get(key);
			} else {
				url += "&" + key + "=" + params.get(key);
			}
		}
		return url;
	}
	
	
	/**
	 * Neither signed nor guarded on ApiClient.sessionId. members must be non-null, since size() is
	 * called on it; an empty list sends an empty "member" array.
	 */
	public static void signUp(Context context, Account account,
			List<Device> devices, List<Member> members, ResponseCallback listener, boolean ignoreBaseUrl) {

			// The account object carries the device list; members are serialized separately into
			// their own array.
			JSONObject accountJson = new AccountJsonBuilder().toJson(account, devices);

			JSONArray membersArray = new JSONArray();
			// A null members list throws NullPointerException at size().
			for (int i = 0; i < members.size(); i++) {
				MemberJsonBuilder memberJsonbuilder = new MemberJsonBuilder();
				JSONObject memberJson = memberJsonbuilder.toJson(members.get(i));
				membersArray.put(memberJson);
			}

			// If a put fails, the exception is only printed and the request is still posted with
			// whatever keys were set.
			JSONObject jo = new JSONObject();
			try {
				jo.put("account", accountJson);
				jo.put("member", membersArray);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			String api = "/personal/account_service/create_new_account";
			String url = ServerConfig.baseUrl + api;

			// The request is handed off before the logging below, so the logs run after postJson
			// returns, not after the server replies.
			ApiClient.postJson(url, jo, listener);

			Logger.log(Log.VERBOSE, "signup url is " + url);
			Logger.log(Log.VERBOSE, "signup json is " + jo.toString());
		
	}

	/**
	 * 删除一个已注册体重记录
	 * 
	 * @param context
	 * @param id
	 */
	public static void deleteWeightRecord(Context context, String id,
			ResponseCallback listener, boolean ignoreBaseUrl) {
		// Session calls do nothing when ApiClient.sessionId is null or empty. No request is made and
		// the listener is never called, so callers get no error.
		if (ApiClient.sessionId!=null && !"".equals(ApiClient.sessionId)) {
			// All signed methods repeat this sequence: endpoint path, millisecond timestamp, fresh
			// nonce, signature over token, timestamp and nonce, then a URL carrying all of them
			// plus sessionId.
			String api = "/personal/weight_record_service/delete";
			String timestamp = Long.toString(Calendar.getInstance()
					.getTimeInMillis());
			// 随机字符串
			String nonce = newNonce();
			// 签名
			String signature = sign(timestamp, nonce);
			String url = buildSignedUrlWithSession(ServerConfig.baseUrl, api,
					signature, timestamp, nonce, ApiClient.sessionId);
			// The body holds only {"id": id}; a null id drops the key, so the body is empty.
			JSONObject params = new JSONObject();
			try {
				params.put("id", id);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Logger.log(Log.VERBOSE, "-- deleteWeightRecord --");

			ApiClient.postJson(url, params, listener);

			Logger.log(Log.VERBOSE, "URL is " + url);
			Logger.log(Log.VERBOSE, "params is "+ params.toString());
		}
	}
	
	
	/**
	 * 删除一个已注册血压记录
	 * 
	 * @param context
	 * @param id
	 */
	public static void deleteBPRecord(Context context, String id,
			ResponseCallback listener, boolean ignoreBaseUrl) {
		if (ApiClient.sessionId!=null && !"".equals(ApiClient.sessionId)) {
			// Same sequence as deleteWeightRecord, aimed at the blood pressure delete endpoint
			// with the same {"id": id} body.
			String api = "/personal/bp_record_service/delete";
			String timestamp = Long.toString(Calendar.getInstance()
					.getTimeInMillis());
			// 随机字符串
			String nonce = newNonce();
			// 签名
			String signature = sign(timestamp, nonce);
			String url = buildSignedUrlWithSession(ServerConfig.baseUrl, api,
					signature, timestamp, nonce, ApiClient.sessionId);
			JSONObject params = new JSONObject();
			try {
				params.put("id", id);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Logger.log(Log.VERBOSE, "-- deleteBPRecord --");

			ApiClient.postJson(url, params, listener);

			Logger.log(Log.VERBOSE, "URL is " + url);
			Logger.log(Log.VERBOSE, "params is "+ params.toString());
		}
	}
	
	/**
	 * 删除一个已注册身高记录
	 * 
	 * @param context
	 * @param id
	 */
	public static void deleteHeightRecord(Context context, String id,
			ResponseCallback listener, boolean ignoreBaseUrl) {
		if (ApiClient.sessionId!=null && !"".equals(ApiClient.sessionId)) {
			// Height record counterpart of the two delete calls above; only the endpoint path
			// differs.
			String api = "/personal/height_record_service/delete";
			String timestamp = Long.toString(Calendar.getInstance()
					.getTimeInMillis());
			// 随机字符串
			String nonce = newNonce();
			// 签名
			String signature = sign(timestamp, nonce);
			String url = buildSignedUrlWithSession(ServerConfig.baseUrl, api,
					signature, timestamp, nonce, ApiClient.sessionId);
			JSONObject params = new JSONObject();
			
			
			try {
				params.put("id", id);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			Logger.log(Log.VERBOSE, "-- deleteHeightRecord --");

			ApiClient.postJson(url, params, listener);

			Logger.log(Log.VERBOSE, "URL is " + url);
			Logger.log(Log.VERBOSE, "params is "+ params.toString());
		}
	}
	
	/**
	 * 体重记录上传
	 * 
	 * @param context
	 * @param wr
	 */
	public static void saveWeightRecord(Context context, WeightRecord wr,
			ResponseCallback listener, boolean ignoreBaseUrl) {

		if (ApiClient.sessionId!=null && !"".equals(ApiClient.sessionId)) {
			// The body comes entirely from WeightRecordJsonBuilder; this method adds no fields of
			// its own.
			String api = "/personal/weight_record_service/save";
			String timestamp = Long.toString(Calendar.getInstance()
					.getTimeInMillis());
			// 随机字符串
			String nonce = newNonce();
			// 签名
			String signature = sign(timestamp, nonce);
			String url = buildSignedUrlWithSession(ServerConfig.baseUrl, api,
					signature, timestamp, nonce, ApiClient.sessionId);
			WeightRecordJsonBuilder wrjsbuilder = new WeightRecordJsonBuilder();
			
			Logger.log(Log.VERBOSE, "-- saveWeightRecord --");
			
			ApiClient.postJson(url, wrjsbuilder.toJson(wr), listener);
			
			Logger.log(Log.VERBOSE, "URL is "+url);
			// toJson is called a second time here, so the logged JSON is a separately built object
			// rather than the one that was posted.
			Logger.log(Log.VERBOSE, "jsonObj is "+wrjsbuilder.toJson(wr).toString());
		
		}
	}

	/**
	 * 改变用户资料^_^
	 * 
	 * @param context
	 */
	public static void changeAccountProfile(Context context, String bpUnit,
			String heightUnit, String weightUnit, String distanceUnit,
			ResponseCallback listener, boolean ignoreBaseUrl) {
		
		// Same session guard as the other methods, written as an early return; nothing is sent and
		// the listener is not called.
		if (ApiClient.sessionId==null || "".equals(ApiClient.sessionId)) {
			return;
		}
		
		String api = "/personal/account_service/change_account_profile";
		String timestamp = Long.toString(Calendar.getInstance()
				.getTimeInMillis());
		// 随机字符串
		String nonce = newNonce();
		// 签名
		String signature = sign(timestamp, nonce);
		String url = buildSignedUrlWithSession(ServerConfig.baseUrl, api,
				signature, timestamp, nonce, ApiClient.sessionId);
		JSONObject params = new JSONObject();
		try {
			// Any unit passed as null is left out of the body instead of being sent as null.
			params.put("bpUnit", bpUnit);
			params.put("heightUnit", heightUnit);
			params.put("weightUnit", weightUnit);
			params.put("distanceUnit", distanceUnit);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Logger.log(Log.VERBOSE, "-- changeAccountProfile --");

		ApiClient.postJson(url, params, listener);

		Logger.log(Log.VERBOSE, "URL is " + url);
		Logger.log(Log.VERBOSE, "jsonObj is " + params.toString());
	}
	
	
	/**
	 * 血压记录上传
	 * 
	 * @param context
	 * @param bpr
	 */
	public static void saveBPRecord(Context context, BPRecord bpr,
			ResponseCallback listener, boolean ignoreBaseUrl) {
		if (ApiClient.sessionId!=null && !"".equals(ApiClient.sessionId)) {
			// Blood pressure upload; like saveWeightRecord, the builder is run twice, once for the
			// post and once for the log.
			String api = "/personal/bp_record_service/save";
			String timestamp = Long.toString(Calendar.getInstance()
					.getTimeInMillis());
			// 随机字符串
			String nonce = newNonce();
			// 签名
			String signature = sign(timestamp, nonce);
			String url = buildSignedUrlWithSession(ServerConfig.baseUrl, api,
					signature, timestamp, nonce, ApiClient.sessionId);
			BPRecordJsonBuilder bprjsbuilder = new BPRecordJsonBuilder();
			
			Logger.log(Log.VERBOSE, "-- saveBPRecord --");
			
			ApiClient.postJson(url, bprjsbuilder.toJson(bpr),listener);
			
			Logger.log(Log.VERBOSE, "URL is "+url);
			Logger.log(Log.VERBOSE, "jsonObj is "+bprjsbuilder.toJson(bpr).toString());
		}
	}

	/**
	 * 设置成员目标
	 * 
	 * @param context
	 * @param memberGoal
	 * @param listener
	 */
	public static void setMemberGoal(Context context, MemberGoal memberGoal,
			ResponseCallback listener, boolean ignoreBaseUrl) {
		if (ApiClient.sessionId!=null && !"".equals(ApiClient.sessionId)) {
			// Posts to the same endpoint as setSleepGoal; the two differ only in how the body is
			// built.
			String api = "/personal/goal_record_service/set";
			String timestamp = Long.toString(Calendar.getInstance()
					.getTimeInMillis());
			// 随机字符串
			String nonce = newNonce();
			// 签名
			String signature = sign(timestamp, nonce);
			String url = buildSignedUrlWithSession(ServerConfig.baseUrl, api,
					signature, timestamp, nonce, ApiClient.sessionId);



			/* 上传设置 */
			Logger.log(Log.VERBOSE, "memberGoalJson URL is  " + url);
			Logger.log(Log.VERBOSE, "-- 设置成员目标 --步行-睡眠--睡眠设置");
			MemberGoalJsonBuilder memgoaljsbuilder = new MemberGoalJsonBuilder();
			// The body is built once and the same object is both posted and logged.
			JSONObject memberGoalJson = memgoaljsbuilder.toJson(memberGoal);
			ApiClient.postJson(url, memberGoalJson, listener);
			Logger.log(Log.VERBOSE, "设置成员目标 --jsonObj is "
					+ memberGoalJson.toString());
		}
	}
	
	
	/**
	 * 设置睡眠目标
	 * 
	 * @param context
	 * @param st
	 * @param listener
	 */
	public static void setSleepGoal(Context context, SleepTime st,
			ResponseCallback listener, boolean ignoreBaseUrl) {
		if (ApiClient.sessionId!=null && !"".equals(ApiClient.sessionId)) {
			// Same endpoint as setMemberGoal, but the body comes from SleepTime.toJsonObject
			// instead of a builder class.
			String api = "/personal/goal_record_service/set";
			String timestamp = Long.toString(Calendar.getInstance()
					.getTimeInMillis());
			// 随机字符串
			String nonce = newNonce();
			// 签名
			String signature = sign(timestamp, nonce);
			String url = buildSignedUrlWithSession(ServerConfig.baseUrl, api,
					signature, timestamp, nonce, ApiClient.sessionId);



			/* 上传设置 */
			Logger.log(Log.VERBOSE, "memberGoalJson URL is  " + url);
			Logger.log(Log.VERBOSE, "-- 设置睡眠目標--");
			// A null st throws NullPointerException here, after the URL has been signed but before
			// anything is sent.
			JSONObject memberGoalJson = st.toJsonObject();
			ApiClient.postJson(url, memberGoalJson, listener);
			Logger.log(Log.VERBOSE, "设置睡眠目標 --jsonObj is "
					+ st.toJsonObject().toString());
		}
	}
	
	/**
	 * 根据户名查询是否已注册
	 * 
	 * @param context
	 * @param loginname
	 * @param listener
	 */
	public static void checkUsernameExists(Context context, String loginname, 
			int type, ResponseCallback listener,
			boolean ignoreBaseUrl) {
		// Unsigned and not guarded on ApiClient.sessionId, so it also works before login.
		String api = "/personal/account_service/is_loginname_available";
		
		// The body carries appName, carrier, the login name and the login type number. A null
		// appName or carrier drops that key.
		JSONObject dataJson = new JSONObject();
		try {
			dataJson.put("app", appName);
			dataJson.put("carrier", carrier);
			dataJson.put("loginname", loginname);
			dataJson.put("loginType", type);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Logger.log(Log.VERBOSE, "-- existUsername --");

		ApiClient.postJson(ServerConfig.baseUrl+api, dataJson, listener);
		
		Logger.log(Log.VERBOSE, "URL is "+ServerConfig.baseUrl+api);
		Logger.log(Log.VERBOSE, "JSONObject is "+dataJson.toString());
	}
	
	/**
	 * 添加一个设备
	 * 
	 * @param context
	 * @param device
	 * @param listener
	 */
	public static void addDevice(Context context, Device device,
			ResponseCallback listener, boolean ignoreBaseUrl) {
		if (ApiClient.sessionId!=null && !"".equals(ApiClient.sessionId)) {
			// The device is serialized by DeviceJsonBuilder; the session parts of the request
			// match the other signed calls.
			String api = "/personal/device_service/add_device";
			String timestamp = Long.toString(Calendar.getInstance()
					.getTimeInMillis());
			// 随机字符串
			String nonce = newNonce();
			// 签名
			String signature = sign(timestamp, nonce);
			String url = buildSignedUrlWithSession(ServerConfig.baseUrl, api,
					signature, timestamp, nonce, ApiClient.sessionId);
			
			/* 添加一个设备 */
			Logger.log(Log.VERBOSE, "-- addDevice --");
			DeviceJsonBuilder djjbuilder = new DeviceJsonBuilder();
			ApiClient.postJson(url, djjbuilder.toJson(device), listener);
			Logger.log(Log.VERBOSE, "URL is "+url);
			Logger.log(Log.VERBOSE, "jsonObj is "+djjbuilder.toJson(device).toString());
		}
	}
	
	/**
	 * 将成员和设备绑定
	 * 
	 * @param context
	 * @param dms
	 * @param listener
	 */
	public static void bindMember(Context context, List dms,
			ResponseCallback listener, boolean ignoreBaseUrl) {
		if (ApiClient.sessionId!=null && !"".equals(ApiClient.sessionId)) {
			// dms is a raw List handed to DeviceMemberJsonBuilder, which decides what element
			// types it accepts.
			String api = "/personal/device_service/bind_device";
			String timestamp = Long.toString(Calendar.getInstance()
					.getTimeInMillis());
			// 随机字符串
			String nonce = newNonce();
			// 签名
			String signature = sign(timestamp, nonce);
			String url = buildSignedUrlWithSession(ServerConfig.baseUrl, api,
					signature, timestamp, nonce, ApiClient.sessionId);
			
			/* 将成员和设备绑定 */
			DeviceMemberJsonBuilder djbuilder = new DeviceMemberJsonBuilder();
			Logger.log(Log.VERBOSE, "-- bindMember --");
			ApiClient.postJson(url, djbuilder.toJson(dms), listener);
			Logger.log(Log.VERBOSE, "URL is "+url);
			Logger.log(Log.VERBOSE, "jsonObj is "+djbuilder.toJson(dms).toString());
		}
	}
	
	/**
	 * 添加一个身高记录
	 * 
	 * @param context
	 * @param hr
	 */
	public static void saveHeightRecord(Context context, HeightRecord hr,
			ResponseCallback listener, boolean ignoreBaseUrl) {
		if (ApiClient.sessionId!=null && !"".equals(ApiClient.sessionId)) {
			// Height record upload, built the same way as saveWeightRecord but with
			// HeightRecordJsonBuilder.
			String api = "/personal/height_record_service/save";
			String timestamp = Long.toString(Calendar.getInstance()
					.getTimeInMillis());
			// 随机字符串
			String nonce = newNonce();
			// 签名
			String signature = sign(timestamp, nonce);
			String url = buildSignedUrlWithSession(ServerConfig.baseUrl, api,
					signature, timestamp, nonce, ApiClient.sessionId);
			
			
			/* 上传身高数据 */
			HeightRecordJsonBuilder hrjsbuilder = new HeightRecordJsonBuilder();
			Logger.log(Log.VERBOSE, "-- saveHeightRecord --");
			ApiClient.postJson(url, hrjsbuilder.toJson(hr), listener);
			Logger.log(Log.VERBOSE, "URL is "+url);
			Logger.log(Log.VERBOSE, "jsonObj is "+hrjsbuilder.toJson(hr).toString());
		}
	}

	/**
	 * 上传计步记录
	 * 
	 * @param context
	 * @param pr
	 */
	public static void savePedometerRecord(Context context, PedometerRecord pr,
			ResponseCallback listener, boolean ignoreBaseUrl) {
		if (ApiClient.sessionId!=null && !"".equals(ApiClient.sessionId)) {
			// Pedometer upload. Unlike most methods here, it logs nothing before posting.
			String api = "/personal/pedometer_record_service/save";
			String timestamp = Long.toString(Calendar.getInstance()
					.getTimeInMillis());
			// 随机字符串
			String nonce = newNonce();
			// 签名
			String signature = sign(timestamp, nonce);
			String url = buildSignedUrlWithSession(ServerConfig.baseUrl, api,
					signature, timestamp, nonce, ApiClient.sessionId);
			PedometerRecordJsonBuilder prjsbuilder = new PedometerRecordJsonBuilder();
			ApiClient.postJson(url, prjsbuilder.toJson(pr), listener);
			Logger.log(Log.VERBOSE, "URL is "+url);
			Logger.log(Log.VERBOSE, "jsonObj is "+prjsbuilder.toJson(pr).toString());
		}
	}

	/**
	 * 上传成员数据
	 * 
	 * @param context
	 * @param data
	 *            Member或Map类型
	 * @param listener
	 */
	public static void saveMember(Context context, Object data,
			ResponseCallback listener, boolean ignoreBaseUrl) {
		if (ApiClient.sessionId!=null && !"".equals(ApiClient.sessionId)) {
			// The URL is signed before the type of data is checked, so an unsupported type still
			// uses up a nonce.
			String api = "/personal/member_service/save";
			String timestamp = Long.toString(Calendar.getInstance()
					.getTimeInMillis());
			// 随机字符串
			String nonce = newNonce();
			// 签名
			String signature = sign(timestamp, nonce);
			String url = buildSignedUrlWithSession(ServerConfig.baseUrl, api,
					signature, timestamp, nonce, ApiClient.sessionId);

			/* 上传member数据 */
			if (data instanceof Member) {
				Member mb = (Member) data;
				MemberJsonBuilder mjsbuilder = new MemberJsonBuilder();
				JSONObject memberjson=mjsbuilder.toJson(mb);
				ApiClient.postJson(url, memberjson, listener);
				Logger.log(Log.VERBOSE, "URL is "+url);
				Logger.log(Log.VERBOSE, "JSON is "+memberjson.toString());
			} else if (data instanceof Map<?,?>) {
				// The cast is unchecked; the map's keys are taken to be Strings by
				// MemberJsonBuilder.
				Map<String,Object> mb = ((Map<String,Object>) data);
				MemberJsonBuilder mjsbuilder = new MemberJsonBuilder();
				JSONObject memberjson=mjsbuilder.toJson(mb);
				ApiClient.postJson(url, memberjson, listener);
				// This branch logs only the JSON, through Logger.print, and not the URL.
				Logger.print(Log.VERBOSE, "JSON is "+memberjson.toString());
			}
		}
	}
	
	/**
	 * 解除成员和设备的绑定
	 * 
	 * @param context
	 * @param deviceId
	 * @param userNo
	 * @param memberId
	 * @param listener
	 */
	public static void unbindMember(Context context, String deviceId,int userNo,String memberId,
			ResponseCallback listener, boolean ignoreBaseUrl) {
		if (ApiClient.sessionId!=null && !"".equals(ApiClient.sessionId)) {
			// The body names the binding to remove by deviceId, the userNo number and memberId.
			String api = "/personal/device_service/unbind_device";
			// 生成时间戳与扰乱值
			String timestamp = Long.toString(Calendar.getInstance()
					.getTimeInMillis());
			String nonce = newNonce();
			String signature = sign(timestamp, nonce);
			String url = buildSignedUrlWithSession(ServerConfig.baseUrl, api,
					signature, timestamp, nonce, ApiClient.sessionId);
			JSONObject dataJson = new JSONObject();
			try {
				dataJson.put("deviceId", deviceId);
				// userNo is stored as a JSON number, not a string.
				dataJson.put("userNo", userNo);
				dataJson.put("memberId", memberId);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}

			Logger.log(Log.VERBOSE, "-- unbindMember --");

			ApiClient.postJson(url, dataJson, listener);
			
			Logger.log(Log.VERBOSE, "URL is "+url);
			Logger.log(Log.VERBOSE, "jsonObj is "+dataJson.toString());
		}
	}
	
	/**
	 * 下载一个文件记录
	 * 
	 * @param context
	 * @param lastSyncTime
	 * @param listener
	 */
	private static void downloadRecords(Context context, long lastSyncTime,
			ResponseCallback listener) {
		if (ApiClient.sessionId!=null && !"".equals(ApiClient.sessionId)) {
			// Private; callers reach it through downloadRecordsWithListener.
			String api = "/personal/sync_record_service/download";
			// 生成时间戳与扰乱值
			String timestamp = Long.toString(Calendar.getInstance()
					.getTimeInMillis());
			String nonce = newNonce();
			String signature = sign(timestamp, nonce);
			String url = buildSignedUrlWithSession(ServerConfig.baseUrl, api,
					signature, timestamp, nonce, ApiClient.sessionId);
			JSONObject dataJson = new JSONObject();
			try {
				// ts is sent as a JSON number of whatever unit lastSyncTime is in; the server
				// returns records relative to it.
				dataJson.put("ts", lastSyncTime);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			Logger.log(Log.VERBOSE, "-- download --");

			ApiClient.postJson(url, dataJson, listener);
			
			Logger.log(Log.VERBOSE, "URL is "+url);
			Logger.log(Log.VERBOSE, "jsonObj is "+dataJson.toString());
		}
	}

	/**
	 * 下载一个文件记录，并返回文件存放到本地的路径
	 * 
	 * @param context
	 * @param lastSyncTime
	 * @param listener
	 * @param isEncryption
	 */
	public static void downloadRecordsWithListener(Context context,
			long lastSyncTime, ResultCallback listener, Boolean isEncryption) {
		// Wraps the caller's ResultCallback in a FileUrlCallback, so the raw server reply goes to
		// the wrapper and the caller gets the wrapper's result. The same session guard applies, so
		// with no session the wrapper is never called either.
		ResponseCallback furlcallback = new FileUrlCallback(context, listener);
		CloudApi.downloadRecords(context, lastSyncTime, furlcallback);
	}

	/**
	 * 上传数据文件
	 * 
	 * @param context
	 * @param account
	 * @param heightRecords
	 * @param wrs
	 * @param bprs
	 * @param prs
	 * @param heartRecords
	 * @param schedules
	 * @param sleeps
	 * @param sports
	 * @param wears
	 * @param otherRecords
	 * @param listener
	 */
	public static void uploadRecords(Context context, Account account,
			List<HeightRecord> heightRecords, List<WeightRecord> wrs,
			List<BPRecord> bprs, List<PedometerRecord> prs,
			List heartRecords,
			List schedules, List sleeps,
			List sports, List wears, List otherRecords, ResponseCallback listener,
			boolean ignoreBaseUrl) {
		if (ApiClient.sessionId!=null && !"".equals(ApiClient.sessionId)) {
			Logger.log(Log.VERBOSE, "upload");
			// Sends every list in one request; RecordUploadBuilder combines the account and all
			// record lists into one JSON body.
			String api = "/personal/sync_record_service/upload";
			String timestamp = Long.toString(Calendar.getInstance()
					.getTimeInMillis());
			// 随机字符串
			String nonce = newNonce();
			// 签名
			String signature = sign(timestamp, nonce);
			String url = buildSignedUrlWithSession(ServerConfig.baseUrl, api,
					signature, timestamp, nonce, ApiClient.sessionId);
			RecordUploadBuilder rubuilder = new RecordUploadBuilder();
			
			Logger.log(Log.VERBOSE, "-- upload --");
			ApiClient.postJson(url, rubuilder.toJson(account,
					heightRecords, wrs, bprs, prs, heartRecords, schedules,
					sleeps, sports, wears, otherRecords), listener);
			
			Logger.log(Log.VERBOSE, "URL is "+url);
			// The whole upload body is built again just for this log line, so large uploads are
			// serialized twice.
			Logger.log(Log.VERBOSE, "jsonObj is "+rubuilder.toJson(account, heightRecords, wrs, bprs, prs,heartRecords,schedules,sleeps,sports,wears,otherRecords).toString());
		}
	}

	/**
	 * 获取设备名称图標
	 * **/

	private static void getDevicePicture(Context context, String deviceName,
			ResponseCallback listener, boolean ignoreBaseUrl) {
		// Unsigned and not guarded on ApiClient.sessionId; the device name is sent under the key
		// "picture".
		String api = "/personal/device_service/get_picture";
		// Unsigned and session-free, so it works before login; it is reached through
		// fetchDevicePicture.
		String url = ServerConfig.baseUrl + api;

		JSONObject dataJson = new JSONObject();
		try {
			// The device name goes under the key "picture", alongside carrier.
			dataJson.put("picture", deviceName);
			dataJson.put("carrier", carrier);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Logger.log(Log.VERBOSE, "-- getDevicePicture --");

		ApiClient.postJson(url, dataJson, listener);
		Logger.log(Log.VERBOSE, "URL is "+url);
		Logger.log(Log.VERBOSE, "jsonObj is "+dataJson.toString());
	}

	public static void fetchDevicePicture(Context context, String deviceName,
			RawResponseCallback listener) {
		// PictureUrlCallback sits between the server reply and the caller's RawResponseCallback,
		// and the last argument is passed as true.
		PictureUrlCallback purlcallback = new PictureUrlCallback(context,
				listener);
		CloudApi.getDevicePicture(context, deviceName, purlcallback, true);
	}

	/**
	 * 更改密码
	 * **/

	public static void changePassword(Context context, String oldPassword,
			String newPassword, ResponseCallback listener, boolean ignoreBaseUrl) {
		if (ApiClient.sessionId!=null && !"".equals(ApiClient.sessionId)) {
			// Signed session call; only the URL is logged, so the passwords in the body do not
			// reach the log.
			String api = "/personal/account_service/change_password";
			// 生成时间戳与扰乱值
			String timestamp = Long.toString(Calendar.getInstance()
					.getTimeInMillis());
			String nonce = newNonce();
			String signature = sign(timestamp, nonce);
			String url = buildSignedUrlWithSession(ServerConfig.baseUrl, api,
					signature, timestamp, nonce, ApiClient.sessionId);
			JSONObject params = new JSONObject();
			try {
				params.put("oldPassword", oldPassword);
				params.put("newPassword", newPassword);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			Logger.log(Log.VERBOSE, "-- Change password --");

			ApiClient.postJson(url, params, listener);
			Logger.log(Log.VERBOSE, "URL is "+url);
		}

	}

	/**
	 * 发送短信验证码
	 * */
	public static void sendCaptcha(Context context, String mobile,
			ResponseCallback listener, boolean ignoreBaseUrl) {
		// Unsigned and session-free; the body holds only the mobile number.
		String api = "/personal/sms_service/send_captcha";
		String url = ServerConfig.baseUrl + api;
		JSONObject params = new JSONObject();
		try {
			params.put("mobile", mobile);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Logger.log(Log.VERBOSE, "-- checkMobile --");

		ApiClient.postJson(url, params, listener);
		Logger.log(Log.VERBOSE, "URL is "+url);
		Logger.log(Log.VERBOSE, "JSONObject is "+params.toString());
	}

	/**
	 * 手机用户忘记密码时，重置密码。
	 * */
	public static void resetPasswordByMobile(Context context, String mobile,String captcha,
			String password, ResponseCallback listener) {

			// Posts to the reset_password_by_mobile endpoint; the body carries mobile, captcha and
			// the new password.
			String api = "/personal/account_service/reset_password_by_mobile";
			// Unsigned; app and carrier are sent together with the mobile number, captcha and new
			// password.
			String url = ServerConfig.baseUrl + api;
			JSONObject params = new JSONObject();
			try {
				params.put("app", appName);
				params.put("carrier", carrier);
				params.put("mobile", mobile);
				params.put("captcha", captcha);
				params.put("password", password);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			Logger.log(Log.VERBOSE, "-- resetPasswordByMobile --");

			ApiClient.postJson(url, params, listener);
			// Logs the URL without the body, so the password is not written to the log.
			Logger.log(Log.VERBOSE, "URL is "+ServerConfig.baseUrl+"/personal/account_service/reset_password_by_mobile");
	}

	/**
	 * 获取最新的android版本号
	 * */

	public static void getLastAndroidVersion(Context context,
			String currentVersion, ResponseCallback listener) {
		// The body identifies the platform as "android", and the app name goes under "appname",
		// not the "app" key the account calls use.
		String api = "/personal/common_service/get_latest_version";
		String url = ServerConfig.baseUrl + api;
		JSONObject params = new JSONObject();
		try {
			params.put("type", "android");
			params.put("carrier", carrier);
			params.put("appname", appName);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Logger.log(Log.VERBOSE, "-- getLastAndroidVersion --");

		ApiClient.postJson(url, params, listener);
		Logger.log(Log.VERBOSE, "URL is "+url);
		Logger.log(Log.VERBOSE, "jsonObj is "+params.toString());
	}

	/**
	 * 退出登录,告诉服务器端释放资源
	 * **/
	public static void logout(Context context, ResponseCallback listener) {
		// Unlike the other calls, this is a GET. sessionId is passed as a parameter and not
		// checked first, so a missing session is still sent.
		String api = "/personal/account_service/logout";
		Map<String, String> params = new HashMap<String, String>();
		params.put("sessionId", ApiClient.sessionId);
		Logger.log(Log.VERBOSE, "-- LSLogout --");
		
		ApiClient.getWithParams(ServerConfig.baseUrl+api, params,listener);
		Logger.log(Log.VERBOSE, "URL is "+ServerConfig.baseUrl+api);
	}

	/**
	 * 登录
	 * 
	 * @param context
	 * @param name
	 * @param password
	 * @param type
	 * @param clientId
	 * @param listener
	 */
	public static void login(Context context, String name, String password, int type , String clientId, ResponseCallback listener) {

		// No session or auth token exists yet, so the signature comes from signWithSecret with the
		// password as the secret. The URL is built by buildSignedUrl, which has no sessionId.
		String api = "/personal/account_service/login";
		// 生成时间戳与扰乱值
		String timestamp = Long.toString(Calendar.getInstance()
				.getTimeInMillis());
		String nonce = newNonce();
		String signature = signWithSecret(timestamp, nonce, password);
		String url = buildSignedUrl(ServerConfig.baseUrl, api, signature,
				timestamp, nonce);
		JSONObject params = new JSONObject();
		try {
			params.put("loginname", name);
			params.put("app", appName);
			params.put("carrier", carrier);
			// For login types 3 and above the password value is also sent as accessToken; for
			// lower types it only feeds the signature. For example, type 3 adds accessToken and
			// type 1 does not.
			if (type >= 3) {
				params.put("accessToken", password);
			}
			// A null clientId drops the key from the body.
			params.put("clientId", clientId);
			params.put("loginType", type);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Logger.log(Log.VERBOSE, "-- LSLogin --");

		ApiClient.postJson(url, params, listener);
		Logger.log(Log.VERBOSE, "URL is "+url);
	}

	public static void fetchAvatar(Context context,
			String userNickName,
			int loginType,
			BytesCallback listener) {
		// The map keeps insertion order, so the query reads userNick, width, height, type.
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		String url = "http://wwc.taobaocdn.com/avatar/getAvatar.do";
		// Only login type 6 gets query parameters; for any other type the bare endpoint URL is
		// downloaded.
		if(loginType == 6) {
			// 淘宝用户
			params.put("userNick", Uri.encode(userNickName));
			params.put("width", "100");
			params.put("height", "100");
			params.put("type", "sns");
		}
		// A result such as "...getAvatar.do?userNick=N&width=100&height=100&type=sns" is handed to
		// ApiClient.downloadBytes, bypassing the JSON post path.
		url = appendParams(url, params);
		ApiClient.downloadBytes(url, listener);
	}

	public static void forgetPassword(Context context,
			String userName,
			int loginType,
			ResponseCallback listener, boolean ignoreBaseUrl) {
		// Not resetPasswordByMobile's endpoint; sends loginname and loginType instead of a
		// mobile and captcha.
		String api = "/personal/account_service/forget_password";
		// Unsigned and session-free, like the other recovery calls.
		String url = ServerConfig.baseUrl + api;

		JSONObject params = new JSONObject();
		try {
			params.put("app", appName);
			params.put("carrier", carrier);
			params.put("loginname", userName);
			params.put("loginType", loginType);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Logger.log(Log.VERBOSE, "-- forgetPassword --");

		ApiClient.postJson(url, params, listener);
		Logger.log(Log.VERBOSE, "URL is "+url);
		Logger.log(Log.VERBOSE, "jsonObj is "+params.toString());
	}

	/**
	 * Package-private. Downloads go into an "app" folder under the app's cache directory.
	 */
	static void downloadToCache(Context context, String url,
			ResultCallback listener) {
		String cacheFolder = context.getCacheDir().getAbsolutePath() + "/app";

		Logger.print(Log.VERBOSE, cacheFolder);

		// UploadTask is given the URL, the target folder and the listener, and does the transfer
		// itself.
		UploadTask uploadTask = new UploadTask(url, cacheFolder, listener);

		Thread uploadThread = new Thread(uploadTask);

		// The work runs on a new thread started for each call, so this method returns before the
		// download finishes.
		uploadThread.start();

	}

	/**
	 * 删除成员
	 * **/
	public static void deleteMember(Context context, String memberId,
			ResponseCallback listener, boolean ignoreBaseUrl) {
		if (ApiClient.sessionId!=null && !"".equals(ApiClient.sessionId)) {
			// Member deletion is keyed by memberId, not by the "id" key that the record delete
			// calls use.
			String api = "/personal/member_service/delete";
			String timestamp = Long.toString(Calendar.getInstance()
					.getTimeInMillis());
			// 随机字符串
			String nonce = newNonce();
			// 签名
			String signature = sign(timestamp, nonce);
			String url = buildSignedUrlWithSession(ServerConfig.baseUrl, api,
					signature, timestamp, nonce, ApiClient.sessionId);
			JSONObject params = new JSONObject();
			try {
				params.put("memberId", memberId);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			Logger.log(Log.VERBOSE, "-- deleteMember --");

			ApiClient.postJson(url, params, listener);
			Logger.log(Log.VERBOSE, "URL is "+url);
			Logger.log(Log.VERBOSE, "jsonObj is "+params.toString());
		}
	}

	/**
	 * Passes the URL through unchanged with no signature or session parameters; both middle
	 * arguments to requestBytes are null.
	 */
	public static void requestRaw(Context context, String url,
			RawResponseCallback callback) {
		ApiClient.requestBytes(url, null, null, callback);
	}
}
