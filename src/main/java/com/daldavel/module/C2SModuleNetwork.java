package com.daldavel.module;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.UnsupportedCharsetException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers only. A request is JSON, AES-encrypted, Base64-encoded and posted with Timestamp
 * and Hash headers. A reply is decoded and decrypted, and it is parsed only if its hash matches.
 */
public final class C2SModuleNetwork {
	public enum RequestNetworkCmd {
		LoginCenter_preLogin,
		LoginCenter_Login,
		LoginCenter_GuestLogin,
		LoginCenter_Logout,
		LoginCenter_Update,
		LoginCenter_GetVid,
		LoginCenter_GetUid
	}
	
	private static String TAG = C2SModuleConstants.TAG;
	protected static boolean isShowLog = false;
	protected static boolean useStaging = false;
	
	private static final String ENC_FORMAT = "AES/CBC/PKCS7Padding";
	private static final String cryptAlgorithm = "AES";
	private final static String cryptMode = "CBC";
	private final static String cryptPadding = "PKCS7Padding";
	private static AlgorithmParameterSpec spec = new IvParameterSpec(new byte[16]);
	
	private C2SModuleNetwork() {
		
	}
	
	public static class RequestPreloginData {
		public String appid = null;
		public String gameid = null;
		public String did = null;
		
		@Override
		public String toString() {
			return "appid=" + appid + ", gameid=" + gameid + ", did=" + did;
		}
	}
	
	/**
	 * errno starts at -1, but parseReceiveData always overwrites it from the reply or throws.
	 */
	public static class ResponsePreloginData	{
		public int errno = -1;
		public String error = null;
		public String vid = null;
		public String platform = null;
		public String uid = null;
		
		@Override
		public String toString() {
			return "errno=" + errno + ", error=" + error + ", vid=" + vid + ", platform=" + platform + ", uid=" + uid;
		}
	}
	
	public static class RequestLoginData	{
		public String appid = null;
		public String gameid = null;
		public String did = null;
		
		public String platform	= null;
		public String uid = null;
		public String token = null;
		public String kakao_sdkver = null;	// 사용자가 카카오SDK 1.x과 2.0중에 로그인 시킨 정보
		public String kakao_hased_id = null;

		// 기존 로컬에 정보가 있을 경우 
		public String vid	= null;		// virtual id
		public String sessionkey = null;
		
		@Override
		public String toString() {
			return "appid=" + appid + ", gameid=" + gameid + ", did=" + did + ", platform=" + platform + ", uid=" + uid + 
					", token=" + token + ", kakao_sdkver=" + kakao_sdkver + ", kakao_hased_id=" + kakao_hased_id + 
					", vid=" + vid + ", sessionkey=" + sessionkey;
		}
	}	

	public static class ResponseLoginData {
		public int errno = -1;
		public String error = null;
		public String vid = null;
		public String sessionkey = null;
		public String url = null;
		
		@Override
		public String toString() {
			return "errno=" + errno + ", error=" + error + ", vid=" + vid + ", sessionkey=" + sessionkey + ", url=" + url;
		}
	}
	

	public static class RequestGuestloginData	{
		public String appid = null;
		public String gameid = null;
		public String did = null;

		public String vid	= null;		// virtual id
		public String sessionkey = null;
		
		@Override
		public String toString() {
			return "appid=" + appid + ", gameid=" + gameid + ", did=" + did + ", vid=" + vid + ", sessionkey=" + sessionkey;
		}
	}

	public static class ResponseGuestloginData {
		public int errno = -1;
		public String error = null;
		public String vid = null;
		public String sessionkey = null;
		
		@Override
		public String toString() {
			return "errno=" + errno + ", error=" + error + ", vid=" + vid + ", sessionkey=" + sessionkey;
		}
	}
	
	public static class RequestLogoutData	{
		public String appid = null;
		public String gameid = null;
		public String did = null;

		public String vid	= null;		// virtual id
		public String sessionkey = null;
		
		@Override
		public String toString() {
			return "appid=" + appid + ", gameid=" + gameid + ", did=" + did + ", vid=" + vid + ", sessionkey=" + sessionkey;
		}
	}
	
	public static class ResponseLogoutData {
		public int errno = -1;
		public String error = null;
		
		@Override
		public String toString() {
			return "errno=" + errno + ", error=" + error;
		}
	}
	
	public static class RequestUpdateData	{
		public String appid	= null;
		public String gameid = null;
		public String did = null;

		public String vid	= null;		// virtual id
		public String sessionkey = null;

		public String platform	= null;
		public String uid = null;
		public String token = null;
		public String update_vid = null;
		public String kakao_sdkver = null;	// 사용자가 카카오SDK 1.x과 2.0중에 로그인 시킨 정보
		
		@Override
		public String toString() {
			return "appid=" + appid + ", gameid=" + gameid + ", did=" + did + ", vid=" + vid + ", sessionkey=" + sessionkey +
					", platform=" + platform + ", uid=" + uid + ", token=" + token + ", update_vid=" + update_vid + ", kakao_sdkver=" + kakao_sdkver;
		}
	}	
	
	public static class ResponseUpdateData {
		public int errno = -1;
		public String error = null;
		public String vid = null;
		public String sessionkey = null;
		
		@Override
		public String toString() {
			return "errno=" + errno + ", error=" + error + ", vid=" + vid + ", sessionkey=" + sessionkey;
		}
	}
	
	public static class RequestGetvidData	{
		public String gameid = null;
		public String did = null;

		public String vid	= null;		// virtual id
		public String sessionkey = null;

		public String platform	= null;
		public JSONArray uid_list = null;		// array
	}	
	
	public static class ResponseGetvidData {
		public int errno = -1;
		public String error = null;
		public JSONArray vid_list = null;
		
		@Override
		public String toString() {
			return "errno=" + errno + ", error=" + error + ", vid_list=" + vid_list;
		}
	}
	
	public static class RequestGetuidData	{
		public String gameid = null;
		public String did = null;

		public String vid	= null;		// virtual id
		public String sessionkey = null;

		public String platform	= null;
		public JSONArray vid_list = null;		// array
	}	
	
	public static class ResponseGetuidData {
		public int errno = -1;
		public String error = null;
		public JSONArray uid_list = null;
		
		@Override
		public String toString() {
			return "errno=" + errno + ", error=" + error + ", uid_list=" + uid_list;
		}
	}
	
	
	/**
	 * Returns the Response*Data object for requestCmd, which callers must cast. Returns null on
	 * empty data, a non-200 status, an I/O error, a decryption failure or a hash mismatch.
	 * Synchronized, so requests run one at a time. jsonData must not be null.
	 */
	public static synchronized Object processNetworkTask(Context context, RequestNetworkCmd requestCmd, JSONObject jsonData)	{
		LogD("[C2SModuleNetwork][processNetworkTask] requestCmd : " + requestCmd + ", jsonData : " + jsonData);
		HttpPost httpPost = null;
		HttpParams httpParams = new BasicHttpParams();
		// Both are 15000 ms, so connecting and each socket read may each wait up to 15 s.
		HttpConnectionParams.setConnectionTimeout(httpParams, 15000);
		HttpConnectionParams.setSoTimeout(httpParams, 15000);
        HttpClient httpClient = null;
        String responseStr = null;
        String recvTimeStamp = null;
        String recvHash = null;
        
		String plainData = jsonData.toString();
		if (TextUtils.isEmpty(plainData))
			return null;
		
		String url = selectTarget(requestCmd);
		
		// 응답 데이터를 받는다.
		httpClient = new DefaultHttpClient(httpParams);
		
		HttpResponse httpResponse;
		HttpEntity entity;
		
		try {
			httpPost = new HttpPost(url);
			
			StringEntity strEntity = null;
			try {
				httpPost.setHeader("Content-type", "text/html");
				
				// Whole seconds since the epoch, e.g. 12345678 ms gives "12345".
				String timestamp = String.valueOf(System.currentTimeMillis()/1000);
				String plainDataHash = createHash("SHA-1", plainData.getBytes());
				// The AES key is the first 16 hex characters of SHA-1 over the timestamp string,
				// giving 16 ASCII bytes and a 128-bit key. The Timestamp header must carry this
				// same value so the key can be derived again from it.
				String encryptionKey = createHash("SHA-1", timestamp.getBytes()).substring(0, 16);
				
				httpPost.addHeader("Timestamp", timestamp);
				// The Hash header is SHA-1 over the plaintext, not the ciphertext, written as 40
				// lowercase hex characters.
				httpPost.addHeader("Hash", plainDataHash);
				byte[] base64Data = null;
				try {
					// Base64.CRLF wraps the encoded text into lines ending in CRLF, so the body
					// contains line breaks.
					base64Data = android.util.Base64.encode(encrypt(encryptionKey, plainData), Base64.CRLF);
				} catch (Exception e)	{
					e.printStackTrace();
				}
				// If encryption failed, base64Data is null and this throws a NullPointerException.
				// The RuntimeException handler below turns that into an aborted request and a null
				// return.
				String strBase64Data = new String(base64Data);
				LogD("[C2SModuleNetwork][processNetworkTask] send data : " + strBase64Data);
				strEntity = new StringEntity(strBase64Data,"UTF-8");
			} catch(UnsupportedCharsetException e){
				e.printStackTrace();
			}
			httpPost.setEntity(strEntity);
			httpResponse = httpClient.execute(httpPost);
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			LogD("[C2SModuleNetwork][processNetworkTask] Http StatusCode : " + statusCode);
			// Any status other than 200 leaves responseStr null, so the method returns null
			// without reading the body.
			if( statusCode == HttpStatus.SC_OK ){ // 서버로 부터 응답이 있는경우
				// A missing Timestamp or Hash header throws a NullPointerException here, which is
				// caught as a RuntimeException, so the call returns null.
				recvTimeStamp = httpResponse.getFirstHeader("Timestamp").getValue();
				recvHash = httpResponse.getFirstHeader("Hash").getValue();
				LogD("[C2SModuleNetwork][processNetworkTask] recvTimeStamp=" + recvTimeStamp + ", recvHash=" + recvHash);
				
				entity = httpResponse.getEntity();
				if(entity != null) {
					responseStr = EntityUtils.toString(entity);
					entity.consumeContent();
				}
			}// end of if( statusCode == HttpStatus.SC_OK ){ // 서버로 부터 응답이 있는경우
		}catch(RuntimeException ex) {
			LogD("[C2SModuleNetwork][processNetworkTask] " + ex.toString());
			httpPost.abort();
		}catch(IOException e){ // HttpClient 쪽..
			LogD("[C2SModuleNetwork][processNetworkTask] " + e.toString());
		} finally {
			// This runs on every path. A new client is built per call, so no connection outlives
			// the request.
			httpClient.getConnectionManager().shutdown();
		}
		
		if (responseStr != null) {
			try {
				// 응답 메시지 deScription
				String recvMsgHash;
				// The reply key is derived the same way, but from the server's own Timestamp
				// header rather than from the timestamp that was sent.
				String decryptionKey = createHash("SHA-1", recvTimeStamp.getBytes()).substring(0, 16);
				byte[] decodeBase64byte = android.util.Base64.decode(responseStr, Base64.CRLF);
				responseStr = new String(decrypt(decryptionKey, decodeBase64byte));
				LogD("[C2SModuleNetwork][processNetworkTask] gateway responseStr (" + requestCmd + ") : " + responseStr);
				recvMsgHash = createHash("SHA-1", responseStr.getBytes());
				
				// On a mismatch this falls through to return null. Decryption and JSON errors are
				// caught below with the same result.
				if (recvMsgHash.equals(recvHash)) {
					LogD("[C2SModuleNetwork][processNetworkTask] gateway response hash equals true");
					return parseReceiveData(requestCmd, responseStr);
				}
			}catch (Exception e) {
				LogD("[C2SModuleNetwork][processNetworkTask] "+e.toString());
			}
		}
		return null;
	}

	protected static String selectTarget(RequestNetworkCmd requestCmd) {
		StringBuffer buf = new StringBuffer();
		// useStaging only adds the "test-" prefix to the host, and it is read on every call.
		buf.append("http://").append(useStaging ? "test-" : "");
		
		if (requestCmd == RequestNetworkCmd.LoginCenter_preLogin) {
			return buf.append("logincenter.example/api/preLogin").toString();
		}
		else if (requestCmd == RequestNetworkCmd.LoginCenter_Login) {
			return buf.append("logincenter.example/api/login").toString();
		}
		else if (requestCmd == RequestNetworkCmd.LoginCenter_GuestLogin) {
			return buf.append("logincenter.example/api/guestLogin").toString();
		}
		else if (requestCmd == RequestNetworkCmd.LoginCenter_Logout) {
			return buf.append("logincenter.example/api/logout").toString();
		}		
		else if (requestCmd == RequestNetworkCmd.LoginCenter_Update) {
			return buf.append("logincenter.example/api/update").toString();
		}

		else if (requestCmd == RequestNetworkCmd.LoginCenter_GetVid) {
			return buf.append("logincenter.example/api/getVid").toString();
		}
		else if (requestCmd == RequestNetworkCmd.LoginCenter_GetUid) {
			return buf.append("logincenter.example/api/getUid").toString();
		}		
		return null;
	}

	/**
	 * errno is required, since getInt throws when it is missing or not numeric. The other fields
	 * use optString, which gives an empty string when absent, so the null defaults get replaced.
	 * optJSONArray gives null when absent. Unlisted commands return null.
	 */
	protected static Object parseReceiveData(RequestNetworkCmd requestCmd, String responseMsg) throws JSONException {
		Object object = null;
		if (requestCmd == RequestNetworkCmd.LoginCenter_preLogin) {
			object = new ResponsePreloginData();
			try {
				JSONObject jObj = new JSONObject(responseMsg);
				((ResponsePreloginData)object).errno = jObj.getInt("errno");
				((ResponsePreloginData)object).error = jObj.optString("error");
				((ResponsePreloginData)object).vid = jObj.optString("vid");
				((ResponsePreloginData)object).platform = jObj.optString("platform");
				((ResponsePreloginData)object).uid = jObj.optString("uid");
			} catch (JSONException e) {
				throw e; 
			}
		} else if (requestCmd == RequestNetworkCmd.LoginCenter_Login) {
			object = new ResponseLoginData();
			try {
				JSONObject jObj = new JSONObject(responseMsg);
				((ResponseLoginData)object).errno = jObj.getInt("errno");
				((ResponseLoginData)object).error = jObj.optString("error");
				((ResponseLoginData)object).vid = jObj.optString("vid");
				((ResponseLoginData)object).sessionkey = jObj.optString("sessionkey");
				((ResponseLoginData)object).url = jObj.optString("url");
			} catch (JSONException e) {
				throw e;
			}
		} else if (requestCmd == RequestNetworkCmd.LoginCenter_GuestLogin) {
			object = new ResponseGuestloginData();
			try {
				JSONObject jObj = new JSONObject(responseMsg);
				((ResponseGuestloginData)object).errno = jObj.getInt("errno");
				((ResponseGuestloginData)object).error = jObj.optString("error");
				((ResponseGuestloginData)object).vid = jObj.optString("vid");
				((ResponseGuestloginData)object).sessionkey = jObj.optString("sessionkey");
			} catch (JSONException e) {
				throw e;
			}
		} else if (requestCmd == RequestNetworkCmd.LoginCenter_Logout) {
			object = new ResponseLogoutData();
			try {			
				JSONObject jObj = new JSONObject(responseMsg);
				((ResponseLogoutData)object).errno = jObj.getInt("errno");
				((ResponseLogoutData)object).error = jObj.optString("error");
			} catch (JSONException e) {
				throw e;
			}
		}
		else if (requestCmd == RequestNetworkCmd.LoginCenter_Update) {
			object = new ResponseUpdateData();
			try {
				JSONObject jObj = new JSONObject(responseMsg);
				((ResponseUpdateData)object).errno = jObj.getInt("errno");
				((ResponseUpdateData)object).error = jObj.optString("error");
				((ResponseUpdateData)object).vid = jObj.optString("vid");
				((ResponseUpdateData)object).sessionkey = jObj.optString("sessionkey");
			} catch (JSONException e) {
				throw e;
			}
		}	
		else if (requestCmd == RequestNetworkCmd.LoginCenter_GetVid) {
			object = new ResponseGetvidData();
			try {
				JSONObject jObj = new JSONObject(responseMsg);
				((ResponseGetvidData)object).errno = jObj.getInt("errno");
				((ResponseGetvidData)object).error = jObj.optString("error");
				((ResponseGetvidData)object).vid_list = jObj.optJSONArray("vid_list");
			} catch (JSONException e) {
				throw e;
			}
		}
		else if (requestCmd == RequestNetworkCmd.LoginCenter_GetUid) {
			object = new ResponseGetuidData();
			try {
				JSONObject jObj = new JSONObject(responseMsg);
				((ResponseGetuidData)object).errno = jObj.getInt("errno");
				((ResponseGetuidData)object).error = jObj.optString("error");
				((ResponseGetuidData)object).uid_list = jObj.optJSONArray("uid_list");
			} catch (JSONException e) {
				throw e;
			}
		}
		
		return object;
	}

	protected static SecretKeySpec creaetSecretKey(String strKey) {
		// The key bytes come from hex text, so 16 characters give a 16-byte AES-128 key. A length
		// other than 16, 24 or 32 bytes is rejected at cipher init.
		return new SecretKeySpec(strKey.getBytes(), cryptAlgorithm);
	}
	
	/**
	 * Returns the digest as lowercase hex, two characters per byte, so SHA-1 gives 40 characters.
	 * An unknown algorithm leaves md null, and update then throws.
	 */
	protected static String createHash(String algorithm, byte[] input){
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance(algorithm);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		md.update(input);

		byte[] byteData = md.digest();

		String sha = new String();
		if (byteData != null) {
			for (int i = 0 ; i < byteData.length ; i++) {
				// %02x prints a negative byte as unsigned, e.g. (byte) -1 becomes "ff".
				sha += String.format("%02x", byteData[i]); 
			}
		}
		return sha;
	}	
	
	protected static byte[] encrypt(String password, String input) throws Exception {
		Cipher cipher = Cipher.getInstance(ENC_FORMAT);
		cipher.init(Cipher.ENCRYPT_MODE, creaetSecretKey(password), spec);
		// This uses the same default-charset getBytes as the hash of plainData, so the Hash header
		// and the ciphertext cover identical bytes.
		return cipher.doFinal(input.getBytes());
	}

	protected static byte[] decrypt(String password, byte[] input) throws Exception {
		Cipher cipher = Cipher.getInstance(ENC_FORMAT);			
		cipher.init(Cipher.DECRYPT_MODE, creaetSecretKey(password), spec);
		return cipher.doFinal(input);
	}	
	
	/**
	 * Nothing is written unless isShowLog is set. Logged messages include the plaintext request
	 * JSON and the decrypted reply.
	 */
	private static void LogD(String msg) {
		if (isShowLog) {
			Log.d(TAG, msg);
		}
	}
}
