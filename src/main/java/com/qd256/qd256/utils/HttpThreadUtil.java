/*
 * Sends an HTTP POST on its own thread and reports the outcome to a Handler. Starting the thread
 * calls run, which calls httpPost with the handler, type, URL and body stored by the constructor.
 * On success the handler gets a Message whose obj is the UTF-8 response text and whose what is the
 * stored type. On any exception it gets an empty message with the same what, so receivers can
 * detect failure by a null obj.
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
 * Post请求工具类（在线程中执行）
 *
 */
public class HttpThreadUtil extends Thread {

	private Handler handler;
	/**
	 * The request is always POST; type is only echoed back as msg.what.
	 */
	public static int TYPE_GET = 0;
	public static int TYPE_POST = 1;
	private int type;
	private String urlStr;
	private String params;

	public HttpThreadUtil(Handler handler, int type, String url, String params) {
		this.handler = handler;
		this.type = type;
		this.urlStr = url;
		this.params = params;
	}
	
	public HttpThreadUtil(Handler handler, int type, String url, String params,int type1) {
		this.handler = handler;
		this.type = type;
		this.urlStr = url;
		this.params = params;
	}
	
	public void httpPost(){
		Log.i("HttpUtil", "request : " +params);
		try {
			URL url = new URL(urlStr);
			HttpURLConnection loginReq = (HttpURLConnection) url
					.openConnection();
			loginReq.setRequestMethod("POST");
			loginReq.setDoOutput(true);
			CookieManager cookieManager=CookieManager.getInstance();
			// Sends whatever cookies the WebView CookieManager holds for this URL.
			String CookieStr = cookieManager.getCookie(urlStr);
			Log.i("HttpUtil", urlStr+" cookie present:"+(CookieStr != null));
			loginReq.setRequestProperty("cookie", CookieStr);
			OutputStream out = loginReq.getOutputStream();
			out.write(params.getBytes());
			out.close();
			// HttpURLConnection throws here for error statuses such as 404, which routes them to
			// the failure message.
			InputStream inStrm = loginReq.getInputStream();
			byte[] data = StreamTool.readInputStream(inStrm);
			inStrm.close();
			String result = new String(data, "UTF-8");
			Log.i("HttpUtil", "response : " +result);
			Message msg = new Message();
			msg.obj = result;
			msg.what = type;
			handler.sendMessage(msg);

		} catch (Exception e) {
			e.printStackTrace();
			// The message has obj null and what equal to type.
			handler.sendEmptyMessage(type);
		}
	}

	@Override
	public void run() {
		httpPost();
	}

}
