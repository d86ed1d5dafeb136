/*
 * Gives the app one shared helper for reaching its server: a socket probe of a host and port, two
 * form-encoded POST calls against apiUrl, and an image download. Both POST methods build a fresh
 * DefaultHttpClient with 30-second connect and read timeouts and send UTF-8 form fields. They
 * return the body only on HTTP 200, an empty string for any other status, and null if an exception
 * is thrown, and they shut the client down in finally. The downloader uses HttpURLConnection with
 * the same timeouts and returns null on any failure.
 */
package com.calviren.dc.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class GenApiHashUrl
{
	/**
	 * Created on first use by getInstance; the private constructor leaves that as the only way to
	 * obtain one.
	 */
	private static GenApiHashUrl INSTANCE = null;
	// The server address is a setting (system property calviren.apiUrl); the given address is its default.
	public static final String apiUrl = System.getProperty("calviren.apiUrl", "http://203.0.113.10:8080");

	public static final String uploadUrl = "";

	public static GenApiHashUrl getInstance()
	{
		if (INSTANCE == null)
		{
			INSTANCE = new GenApiHashUrl();
		}
		return INSTANCE;
	}

	private GenApiHashUrl()
	{
	}

	/**
	 * 测试服务器是否可以连接
	 * 
	 * @param ip
	 *            服务器地址
	 * @param port
	 *            端口，例如：80
	 * @param overtime
	 *            连接超时时间
	 * @return 连接成功返回true，反之返回false
	 */
	public boolean TestServerNet(String ip, int port, int overtime)
	{
		// flag turns true only after connect returns. A refused connection, an unresolved host, or
		// a connect slower than overtime milliseconds all yield false, and an overtime of 0 waits
		// with no limit.
		boolean flag = false;
		Socket s = null;
		try
		{
			s = new Socket();
			InetSocketAddress isa = new InetSocketAddress(ip, port);
			s.connect(isa, overtime);
			flag = true;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			// The socket is closed whether or not the connect worked; nothing is sent, as it only
			// tests reachability.
			if (s != null)
			{
				try
				{
					s.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		return flag;
	}

	/**
	 * httppost
	 * 
	 * @param urlString
	 *            http url
	 * @param postEntity
	 *            参数
	 */
	public String Http_Post(String urlString, String postEntity)
	{
		String returnBuffer = "";
		// Any question mark in the base address is removed before urlString is appended. The
		// three-argument variant appends to apiUrl unchanged.
		String url = apiUrl.replace("?", "");
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try
		{
			// 请求超时
			httpClient.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);
			// 读取超时
			httpClient.getParams().setParameter(
					CoreConnectionPNames.SO_TIMEOUT, 30000);
			HttpPost httpRequest = new HttpPost(url + urlString);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The whole payload travels as a single form field named jsonObject, URL-encoded as
			// UTF-8.
			params.add(new BasicNameValuePair("jsonObject", postEntity));

			UrlEncodedFormEntity uefEntity = new UrlEncodedFormEntity(params,
					HTTP.UTF_8);
			httpRequest.setEntity(uefEntity);

			HttpResponse response = httpClient.execute(httpRequest);
			// A non-200 reply leaves returnBuffer as "", while a thrown exception returns null, so
			// callers can tell an HTTP error from a transport failure.
			if (response.getStatusLine().getStatusCode() == 200)
			{
				returnBuffer = EntityUtils.toString(response.getEntity(),
						HTTP.UTF_8);
			}
		}
		catch (Exception e)
		{
			Log.e("sean", "error.Http_Post:" + e.toString());
			return null;
		}
		finally
		{
			// Releases this single-use client's connections on every path, including the early
			// null return from the catch block.
			httpClient.getConnectionManager().shutdown();
		}
		Log.i("sean", "----Http_Post:" + returnBuffer);
		return returnBuffer;
	}

	public String Http_Post(String UrlString, String base64head,
			String base64Creden)
	{
		String returnBuffer = "";
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try
		{

			// 请求超时
			httpClient.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);
			// 读取超时
			httpClient.getParams().setParameter(
					CoreConnectionPNames.SO_TIMEOUT, 30000);
			HttpPost httpRequest = new HttpPost(apiUrl + UrlString);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The two strings are sent as the form fields head_img and id_img in one request.
			params.add(new BasicNameValuePair("head_img", base64head));
			params.add(new BasicNameValuePair("id_img", base64Creden));

			UrlEncodedFormEntity uefEntity = new UrlEncodedFormEntity(params,
					HTTP.UTF_8);
			httpRequest.setEntity(uefEntity);

			HttpResponse response = httpClient.execute(httpRequest);
			if (response.getStatusLine().getStatusCode() == 200)
			{
				returnBuffer = EntityUtils.toString(response.getEntity(),
						HTTP.UTF_8);
			}

		}
		catch (Exception e)
		{
			Log.e("sean", "error.Http_Post:" + e.toString());
			return null;
		}
		finally
		{
			httpClient.getConnectionManager().shutdown();
		}
		return returnBuffer;
	}

	public Bitmap downloadPic(String picUrl)
	{
		Bitmap bitmap = null;
		HttpURLConnection connection = null;
		InputStream is = null;
		try
		{
			URL url = new URL(picUrl);
			// A URL whose scheme is not http or https makes this cast throw, and the catch turns
			// that into a null result.
			connection = (HttpURLConnection) url.openConnection();
			connection
					.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			is = connection.getInputStream();
			// decodeStream returns null when the bytes are not a decodable image, so null covers
			// both failed downloads and unreadable data.
			bitmap = BitmapFactory.decodeStream(is);

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{

			// Cleanup runs after both success and failure: the stream is closed first, then the
			// connection is disconnected.
			try
			{
				if (is != null)
				{
					is.close();
				}
				if (connection != null)
				{
					connection.disconnect();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return bitmap;
	}

}
