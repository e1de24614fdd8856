/*
 * Wraps the car valuation HTTP endpoints. Each public method builds a GET URL and hands it to
 * asyncInvoke, which runs innerInvoke on an AsyncTask background thread and reports back on the
 * main thread through OnResultListener. innerInvoke reads the body as UTF-8 and parses it as a
 * JSON object or, failing that, as a JSON array. A non-200 status or a non-zero "code" field
 * becomes an exception. A parsed result goes to onResult and any exception's message goes to
 * onError.
 */
package com.ixvabex.imoce.user.evaluate;

import android.content.Context;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.util.Log;

import com.valrivio.common.utils.StrUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Api {
	/**
	 * 城市接口
	 * @param applicationContext
	 * @param listener
	 */
	public static void cities(Context applicationContext, OnResultListener listener) {
		String urlString = "https://api.service.example/api/city";
		asyncInvoke(urlString,listener);
	}

	/**
	 * 品牌接口
	 * @param applicationContext
	 * @param listener
	 */
	public static void brands(Context applicationContext, OnResultListener listener) {
		String urlString = "https://api.service.example/api/brand";
		asyncInvoke(urlString,listener);
	}

	/**
	 * 子品牌接口
	 * @param applicationContext
	 * @param listener
	 */
	public static void subbrands(int brandId, Context applicationContext, OnResultListener listener) {
		String urlString = "https://api.service.example/api/series?bid="+brandId;
		asyncInvoke(urlString,listener);
	}
	
	/**
	 * 车款接口
	 * @param applicationContext
	 * @param listener
	 */
	public static void models(int subbrandId, Context applicationContext,
			OnResultListener listener) {
		String urlString = "https://api.service.example/api/spec?sid="+subbrandId;
		asyncInvoke(urlString,listener);
	}
	
	/**
	 * 估价接口
	 * @param brandId
	 * @param subbrandId
	 * @param modelId
	 * @param year
	 * @param month
	 * @param area
	 * @param mileage
	 * @param applicationContext
	 * @param listener
	 */
	public static void evaluate(int brandId, int subbrandId, int modelId, int year, int month, int area, float mileage, Context applicationContext, OnResultListener listener) {		
		// Locale.US keeps the mileage decimal separator a dot. pid is area rounded down to a
		// multiple of 10000 and cid is the full area: area=110105, year=2015, month=3, mileage=3.5
		// gives "pid=110000&cid=110105&year=2015&month=03&mileage=3.50".
		String params = String.format(Locale.US, "bid=%d&sid=%d&spid=%d&year=%04d&month=%02d&pid=%d&cid=%d&mileage=%.2f", 
				brandId,subbrandId, modelId, year, month, area - area%10000, area, mileage);
		String urlString = "https://api.service.example/api/evaluate?"+params;
		asyncInvoke(urlString,listener);
	}
	
	/**
	 * Runs innerInvoke off the main thread and calls the listener from onPostExecute on the main
	 * thread, so listeners may touch views. A null listener means the result is dropped.
	 */
	public static void asyncInvoke(String urlString, final OnResultListener listener){
		new AsyncTask<Object, Integer, Object>(){
			// Written in doInBackground and read in onPostExecute; AsyncTask makes the background
			// write visible to the main thread.
			private String message = null;
			@Override
			protected Object doInBackground(Object... params) {
				Object rst = null;
				try {
					String url = (String) params[0];
					rst = innerInvoke(url);
				} catch (Exception e) {
					// An exception with a blank message is replaced by a fixed fallback text, so
					// onError never receives an empty string.
					message = e.getMessage();
					if(StrUtil.isBlank(message)){
						message = "未知错误";
					}
				}
				
				return rst;
			}
			
			@Override
			protected void onPostExecute(Object result) {
				// innerInvoke returns either a parsed object or throws, so a null result here
				// means the background call failed.
				if(result == null){
					if(listener != null){
						listener.onError(message);
					}
				}
				else{
					if(listener != null){
						listener.onResult(result);
					}
				}
			}
		}.execute(urlString);
	}
	
	/**
	 * Returns a JSONObject or a JSONArray and throws on HTTP, network or server-reported errors.
	 * Connect and read timeouts are 5 seconds each.
	 */
	private static Object innerInvoke(String urlString) throws Exception{
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		
		Log.i("dylan",urlString+" requested");
		URL url = new URL(urlString);
	    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
	    urlConnection.setRequestMethod("GET");
	    urlConnection.setConnectTimeout(5*1000);
	    urlConnection.setReadTimeout(5*1000); 
	    urlConnection.setDoOutput(false);
	    urlConnection.setDoInput(true); 
	    urlConnection.setUseCaches(false); 
	    urlConnection.setInstanceFollowRedirects(true);
	    urlConnection.connect(); 
	    int rsc = urlConnection.getResponseCode();
	    // Any status other than 200 becomes an exception carrying the status message, which
	    // asyncInvoke passes to onError.
	    if(rsc != 200){
	    	Log.e("dylan",urlString+" response:"+urlConnection.getResponseMessage());
	    	urlConnection.disconnect();
	    	throw new Exception(urlConnection.getResponseMessage());
	    }
	    // Lines are appended without separators, so newlines in the body are dropped before
	    // parsing.
	    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "utf-8"));
	    StringBuffer retSrc = new StringBuffer();
	    String line = null;
	    while ((line = reader.readLine()) != null) {
	    	retSrc.append(line);
	    }
	    reader.close();
	    
	    Log.i("dylan",urlString+" response: "+retSrc);
	    
	    Object rst;
	    try{
	    	// A body that is a JSON array fails here with JSONException and is parsed again as an
	    	// array below.
	    	JSONObject retJson = new JSONObject(retSrc.toString());
	    	rst = retJson;
	    	// A missing "code" is accepted as success; only a present non-zero code counts as an
	    	// error.
	    	if(retJson.has("code")){
	    		int code = retJson.getInt("code");
	    		if(code == 0){
	    		}
	    		else{
	    			// 服务器返回错误:
	    			String msg = "服务器返回错误信息";
	    			if(retJson.has("msg")){
	    				msg = retJson.getString("msg");
	    			}	    			
	    			// This is a plain Exception, not a JSONException, so the catch below does not
	    			// take it; it reaches asyncInvoke and onError with the server's "msg" or the
	    			// fallback text.
	    			throw new Exception(msg);
	    		}
	    	}
	    }
	    catch(JSONException err){
	    	// If the body is neither an object nor an array, this JSONException propagates and the
	    	// call fails.
	    	JSONArray retJson = new JSONArray(retSrc.toString());
	    	rst = retJson;
	    }
	    
	    return rst;
	}
		
	/**
	 * Exactly one of the two methods is called per request, on the main thread.
	 */
	public interface OnResultListener{
		void onResult(Object result);
		void onError(String message);
	}
}
