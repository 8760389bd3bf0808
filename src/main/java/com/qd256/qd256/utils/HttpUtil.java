/*
 * Performs the same POST-and-report sequence as HttpThreadUtil, but synchronously on the calling
 * thread, blocking until the full response is read. Android rejects network calls on the main
 * thread, so callers must invoke this from a worker thread. The handler receives the UTF-8
 * response text as obj with what set to type, or an empty message with that what on any exception.
 */
package com.qd256.qd256.utils;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Post请求工具类
 *
 */
public class HttpUtil {

	public static void getPost(Handler handler,int type, String urlStr,String params) {
		Log.i("HttpUtil", "request : "+params);
		try {
			URL url = new URL(urlStr);
			HttpURLConnection loginReq = (HttpURLConnection) url
					.openConnection();
			loginReq.setRequestMethod("POST");
			loginReq.setDoOutput(true);
			CookieManager cookieManager=CookieManager.getInstance();
			String CookieStr = cookieManager.getCookie(urlStr);
			Log.i("HttpUtil", urlStr+" cookie present:"+(CookieStr != null));
			loginReq.setRequestProperty("cookie", CookieStr);
			OutputStream out = loginReq.getOutputStream();
			out.write(params.getBytes());
			out.close();
			InputStream inStrm = loginReq.getInputStream();
			byte[] data = StreamTool.readInputStream(inStrm);
			inStrm.close();
			String result = new String(data, "UTF-8");
			Log.i("HttpUtil", "response : "+result);
			Message msg = new Message();
			msg.obj = result;
			msg.what = type;
			handler.sendMessage(msg);

		} catch (Exception e) {
			e.printStackTrace();
			// The failure message carries no obj.
			handler.sendEmptyMessage(type);
		}
	}

}
