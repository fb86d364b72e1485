/*
 * Encodes a string map as a URL form and posts form data to a URL, handing the response body or
 * the failure to a Handler on the calling thread.
 */
package com.pribemex.sao.sdk;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Scanner;

public class HttpHelper {

	public interface Handler {
		void OnError(Exception e);

		void OnSuccess(String msg);
	}

	/**
	 * Pairs are joined with & in the map's iteration order; an empty map gives an empty string.
	 */
	public static String urlEncodeUTF8(Map<String, String> map) {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, String> entry : map.entrySet()) {
				if (sb.length() > 0)
					sb.append('&');
				sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			// Every Java platform supports UTF-8, so this wrap is not expected to be reached.
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}

	// Posts a form on the caller's thread; a 2xx answer is a success, anything else an error
	public static void sendPost(String url, String data, Handler handler) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(data.getBytes("UTF-8"));
			out.close();
			int code = conn.getResponseCode();
			// Integer division keeps the first digit: 204 gives 2 and succeeds, while 404 gives 4
			// and goes to OnError.
			if (code / 100 != 2) {
				conn.disconnect();
				throw new IOException("server answered HTTP " + code);
			}
			// The \A delimiter makes the whole stream one token, and an empty body gives an empty
			// string.
			Scanner in = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A");
			String body = in.hasNext() ? in.next() : "";
			in.close();
			handler.OnSuccess(body);
		} catch (IOException e) {
			handler.OnError(e);
		}
	}
}
