package jp.galbevel.network;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import jp.galbevel.RobotLib.CRobotUtil;

/**
 * Http通信用ライブラリ
 *
 */
public class HttpHelper {
	final static private String TAG="HttpHelper";
	
	/**
	 * The timeout is clamped to 1 to 180 seconds and used for both connect and read.
	 */
	private static final int TIMOUT_MIN = 1000;
	private static final int TIMOUT_MAX = 180000;

	/**
	 * Post通信を行う
	 * @param urlstr リクエストURL
	 * @param poststr PostJSON
	 * @param timeout タイムアウト
	 * @return
	 */
	public static boolean PostJson(String urlstr, String poststr, int timeout) {
		// Returns false only for a null argument or a response body with no non-empty lines.
		// Exceptions are printed and the method still reaches the final return.
		HttpURLConnection urlconn = null;
		BufferedReader reader = null;
		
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

			PrintWriter pw = new PrintWriter(new BufferedWriter(
					new OutputStreamWriter(urlconn.getOutputStream(), "UTF-8")));
			pw.write(poststr);
			pw.close();

			reader = new BufferedReader(
					new InputStreamReader(urlconn.getInputStream()));
			
			// The body is read through ReadAllLine. The reader created above is only closed in the
			// finally block.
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
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally{
			// reader or urlconn can still be null if an exception came early. The empty catches
			// absorb that.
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
	 * Joins the lines, each followed by "\n". Returns null when there were none.
	 */
	private static String ReadAllLine(InputStream is) {
		String rets[] = ReadAllLines(is);
		if (rets != null && rets.length > 0) {
			String ret = "";
			for (int i = 0; i < rets.length; i++) {
				ret += rets[i] + "\n";
			}
			return ret;

		}
		return null;
	}

	private static String[] ReadAllLines(InputStream is) {
		BufferedReader reader = null;

		reader = new BufferedReader(new InputStreamReader(is));
		ArrayList<String> list = new ArrayList<String>();
		String line = null;

		try {
			while (true) {
				line = reader.readLine();
				if (line == null)
					break;
				// Blank lines are dropped.
				if (line.length() > 0)
					list.add(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		try {
			reader.close();
		} catch (Exception e) {
		}

		if (list.size() <= 0)
			return null;
		return list.toArray(new String[0]);
	}

}
