/*
 * Sends HTTP requests through HttpURLConnection. Most entry points build an HttpRequest and pass
 * it to HttpProc, which sets method, redirects, timeouts and headers, writes any body, then
 * returns an HttpResponse with the status code and, when asked, the body; -1 means no response was
 * obtained. The wrappers treat only code 200 as success and turn anything else into false or null.
 * The three-argument PostJson is separate: it clamps its timeout, posts a JSON string itself and
 * reports success as a boolean.
 */
package jp.galbevel.network;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import jp.galbevel.RobotLib.CRobotUtil;

public class HttpHelper {
	private static final String TAG = HttpHelper.class.getSimpleName();

	/**
	 * タイムアウト最小値
	 */
	private static final int TIMOUT_MIN = 1000;

	/**
	 * タイムアウト最大値
	 */
	private static final int TIMOUT_MAX = 180000;

	/**
	 * True only for status 200; no response body is asked for.
	 */
	public static boolean PostJsonNonResponseBody(String urlstr, String poststr,int timeout) {
		HttpResponse ret = HttpProc(HttpRequest.createPostJson(urlstr, true, false, timeout, poststr));
		if(ret.responseCode == 200){
			return true;
		}
		return false;
	}
	public static String PostJsonWithResponseBody(String urlstr, String poststr,int timeout) {
		return PostJson(urlstr, poststr, timeout, true);
	}

	public static String PostJsonWithResponseBody(String urlstr, String poststr,int timeout,HashMap<String, String> requestHeader){
		return PostJson(urlstr, poststr, timeout, true,requestHeader);
	}
	public static String PostJson(String urlstr, String poststr,int timeout, boolean getResponse) {
		return PostJson(urlstr,poststr,timeout,getResponse,null);
	}

	/**
	 * Returns null on any non-200 code and also on an empty body, so the two cases cannot be told
	 * apart; the body is decoded with the platform default charset.
	 */
	public static String PostJson(String urlstr, String poststr,int timeout, boolean getResponse,HashMap<String, String> requestHeader){
		HttpRequest request = HttpRequest.createPostJson(urlstr, true, getResponse, timeout, poststr);
		request.requestHeader = requestHeader;
		HttpResponse response = HttpProc(request);
		if(response.responseCode != 200){
			return null;
		}
		if( response.responseBody != null && response.responseBody.length > 0){
			String str = new String(response.responseBody);
			return str;
		}
		return null;
	}


	/**
	 * Post通信を行う
	 * @param urlstr リクエストURL
	 * @param poststr PostJSON
	 * @param timeout タイムアウト
	 * @return
	 */
	public static boolean PostJson(String urlstr, String poststr, int timeout) {
		// Returns false for a null argument, a response body with no non-empty lines, or an
		// exception, which is printed.
		HttpURLConnection urlconn = null;
		BufferedReader reader = null;
		
		// Applied to both the connect and read timeouts: 500 becomes 1000 and 300000 becomes
		// 180000.
		if(timeout < TIMOUT_MIN){
			timeout = TIMOUT_MIN;
		}
		if(timeout > TIMOUT_MAX){
			timeout = TIMOUT_MAX;
		}
		if(urlstr == null){
			return false;
		}
		if(poststr == null){
			return false;
		}

		try {
			URL url = new URL(urlstr);
			urlconn = (HttpURLConnection) url.openConnection();
			urlconn.setRequestMethod("POST");
			urlconn.setInstanceFollowRedirects(false);
			urlconn.setRequestProperty("Accept-Language", "ja;q=0.7,en;q=0.3");
			urlconn.setConnectTimeout(timeout);
			urlconn.setReadTimeout(timeout);
			urlconn.setRequestProperty("Content-Type",
					"application/json; charset=utf-8");
			urlconn.setDoOutput(true);
			urlconn.connect();

			// Closing the writer completes the request body before the response is read.
			PrintWriter pw = new PrintWriter(new BufferedWriter(
					new OutputStreamWriter(urlconn.getOutputStream(), "UTF-8")));
			pw.write(poststr);
			pw.close();

			reader = new BufferedReader(
					new InputStreamReader(urlconn.getInputStream()));
			
			// HttpURLConnection throws IOException from getInputStream for error statuses, so true
			// means a readable response with at least one non-empty line.
			String ret = ReadAllLine(urlconn.getInputStream());
			if (ret == null) {
				CRobotUtil.Err(TAG,"[PostJson][Response]Error");
				System.out.println("Error");
				return false;
			}
			else {
				CRobotUtil.Debug(TAG,"[PostJson][Response]" + ret);
			}

			urlconn.disconnect();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		finally{
			// reader may still be null here; the exception that causes is swallowed along with any
			// close failure.
			try {
				reader.close();
			} catch (Exception ex) {
			}
			try {
				urlconn.disconnect();
			} catch (Exception ex) {
			}
		}
		return true;
	}

	/**
	 * The code starts at -1 and stays there when the URL is null or the connection fails before a
	 * status arrives.
	 */
	public static HttpResponse HttpProc(HttpRequest request) {
		CRobotUtil.setDebugOut(TAG, false);
		HttpResponse response = new HttpResponse();
		response.responseCode = -1;
		URLConnection urlconn = null;
		if (request.url == null) {
			return response;
		}
		try {
			CRobotUtil.Debug(TAG, "[URL]" + request.url);
			URL  url = new URL(request.url);
			CRobotUtil.Debug(TAG, "[Method]" + request.method);
			// request.ssl must match the URL scheme, because the connection is cast to
			// HttpsURLConnection or HttpURLConnection to match it.
			if(request.ssl){
				urlconn = url.openConnection();
				((HttpsURLConnection)urlconn).setRequestMethod( request.method);
				if(!request.enableRedirect){
					((HttpsURLConnection)urlconn).setInstanceFollowRedirects(false);
				}
			}else{
				urlconn = url.openConnection();
				((HttpURLConnection)urlconn).setRequestMethod(request.method);
				if(!request.enableRedirect){
					((HttpURLConnection)urlconn).setInstanceFollowRedirects(false);
				}
			}
			
			// Set the request properties, connect to the server, and send the body.
			urlconn.setRequestProperty("Accept-Language", "ja;q=0.7,en;q=0.3");
			// Unlike the three-argument PostJson, the timeout is passed on unclamped; by
			// URLConnection rules, 0 means wait without limit.
			urlconn.setConnectTimeout(request.timeout);
			urlconn.setReadTimeout(request.timeout);
			
			if (request.contentType != null) {
				urlconn.setRequestProperty("Content-Type", request.contentType);
			}
			// These entries are set after Content-Type, so a header map key named Content-Type
			// replaces it.
			if (request.requestHeader != null) {
				for (String key : request.requestHeader.keySet()) {
					urlconn.setRequestProperty(key, request.requestHeader.get(key));
				}
			}

			// Output is enabled only when there is a body to send, so a GET with no body never
			// opens an output stream.
			if(request.body != null){
				urlconn.setDoOutput(true);
			}
			urlconn.setDoInput(true);

			urlconn.connect();
			
			if(request.body != null){
				DataOutputStream dos = new DataOutputStream(
						urlconn.getOutputStream());
				dos.write(request.body);
				dos.flush();
				dos.close();
			}

			if(request.ssl){
				response.responseCode = ((HttpsURLConnection)urlconn).getResponseCode();
			}
			else{
				response.responseCode = ((HttpURLConnection)urlconn).getResponseCode();
			}
			// Every other status, 201 and 204 included, comes back with only its code and no body.
			if (response.responseCode != 200 ) {
				CRobotUtil.Err(TAG, "[PostJson]" +"[Response]" + "Error code:" + response.responseCode );
				return response;
			} else {
				CRobotUtil.Debug(TAG, "[PostJson]" + "[Response]response code:" + response.responseCode);
				if(request.getResponse){
					// get the response body
					response.responseBody = getBody(urlconn.getInputStream());
				}else{
					return response;
				}

				if (response.responseBody == null) {
					CRobotUtil.Err(TAG, "[PostJson]" +"[Response]" + "Error");
					return response;
				}else{
					CRobotUtil.Debug(TAG, "[PostJson]" +"[Response]"+response.responseBody);
					return response;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return response;
		}finally{
			try{
				if(request.ssl){
					((HttpsURLConnection)urlconn).disconnect();
				}
					else{
					((HttpURLConnection)urlconn).disconnect();
				}
			}catch(Exception ex){}
		}

	}

	/**
	 * ssl is false, so url must be an http URL; returns the body for 200 and null otherwise.
	 */
	public static byte[] DownloadData(String url){
		HttpRequest req = new HttpRequest();
		req.url = url;
		req.ssl = false;
		req.method = "GET";
		req.getResponse = true;
		HttpResponse response = HttpProc(req);
		if(response.responseCode == 200){
			return response.responseBody;
		}
		return null;
	}

	/**
	 * Reads 2048-byte chunks until read returns 0 or less. On IOException it returns the bytes
	 * gathered so far, so the result is never null, and it closes the stream it was given.
	 */
	public static byte[] getBody(InputStream is) {
		CRobotUtil.Log(TAG, "[getBody]");
		BufferedInputStream br = new BufferedInputStream(is);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] tmp = new byte[2048];
		int len = 0;
		try {
			while ((len = br.read(tmp, 0, tmp.length)) > 0) {
				bos.write(tmp, 0, len);
				bos.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				br.close();
				bos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bos.toByteArray();
	}

	/**
	 * Appends "\n" after every non-empty line, so lines "a", "" and "b" become "a\nb\n"; null when
	 * no such line exists.
	 */
	private static String ReadAllLine(InputStream is) {
		String[] rets = ReadAllLines(is);
		if(rets != null && rets.length > 0){
			String ret = "";
			for(int i = 0; i < rets.length;i++){
				ret += rets[i] + "\n";
			}
			return ret;
		}
		return null;
	}

	/**
	 * Decodes with the platform default charset and drops empty lines; returns null on a read
	 * error or when nothing remains.
	 */
	private static String[] ReadAllLines(InputStream is) {
		BufferedReader reader = null;
		reader = new BufferedReader(new InputStreamReader(is));
		ArrayList<String> list = new ArrayList<String>();

		try {
			for (;;) {
				String line = reader.readLine();
				if (line == null) {
					break;
				}
				if (line.length() > 0) {
					list.add(line);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		try {
			reader.close();
		} catch (Exception ex) {
		}
		if (list.size() <= 0) {
			return null;
		}
		return list.toArray(new String[0]);
	}

}
