package jp.galbevel.network;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public class HttpRequest {
	public String url;
	public boolean ssl=false;
	public String method="GET";
	public HashMap<String, String> requestHeader= new HashMap<String, String>();
	public byte []body=null;
	public int timeout=10000;
	public boolean getResponse=false;
	public String contentType=null;
	public boolean enableRedirect=true;
	
	//Json形式データを送信する場合のヘッダー
	public static final String CONTENT_TYPE_JSON="application/json; charset=utf-8";
	
	private static final int TIMOUT_MIN=1000;
	private static final int TIMOUT_MAX=180000;
	
	/**
	 * Clamps to TIMOUT_MIN..TIMOUT_MAX milliseconds, e.g. 500 becomes 1000 and 300000 becomes
	 * 180000. Only this setter clamps; assigning the public timeout field directly bypasses the
	 * range.
	 */
	public void setTimeout(int i){
		
		timeout=i;
		if(timeout<TIMOUT_MIN){
			timeout=TIMOUT_MIN;
		}
		if(timeout>TIMOUT_MAX){
			timeout=TIMOUT_MAX;
		}
	}
	
	/**
	 * RequestJsonリクエストを作成する
	 * 
	 * @param url リクエスト先のURL
	 * @param isSsl TLS(https)の場合true
	 * @param getResponse データを受信する場合true falseの場合、getResponse()からは内容なし
	 * @param timeout タイムアウト時間（1000⁓180000）
	 * @param json リクエストJsonデータ
	 * @return リクエストデータ
	 */
	public static HttpRequest createPostJson(String url,boolean isSsl,boolean getResponse,int timeout,String json){
		HttpRequest req = new HttpRequest();
		req.method="POST";
		req.url=url;
		req.ssl=isSsl;
		req.getResponse=getResponse;
		// Only the JSON factory passes through setTimeout; createPost and createGet keep the
		// unclamped default of 10000.
		req.setTimeout(timeout);
		// A null json throws NullPointerException here.
		req.body=json.getBytes(StandardCharsets.UTF_8);
		req.contentType=CONTENT_TYPE_JSON;
		return req;
	}

	/**
	 * POST リクエストを作成する
	 * @param url リクエスト先URL
	 * @param isSsl TLS(https)の場合true
	 * @param getResponse データを受信する場合true
	 * @param body 送信データ
	 * @return リクエストデータ
	 */
	public static HttpRequest createPost(String url,boolean isSsl,boolean getResponse,byte []body){
		HttpRequest req = new HttpRequest();
		req.method="POST";
		req.url=url;
		req.ssl=isSsl;
		req.getResponse=getResponse;
		req.body=body;
		return req;
	}
	

	/**
	 * GET リクエストを作成する
	 * @param url リクエスト先URL
	 * @param isSsl TLS(https)の場合true
	 * @return リクエストデータ
	 */
	public static HttpRequest createGet(String url,boolean isSsl){
		HttpRequest req = new HttpRequest();
		req.method="GET";
		req.url=url;
		req.ssl=isSsl;
		// GET always asks for the response, while the POST factories leave it to the caller.
		req.getResponse=true;
		req.body=null;
		return req;
	}
	
	/**
	 * Httpセッション時のAgentを設定します。
	 * @param agent User-Agentヘッダーに設定する値
	 */
	public void setUserAgent(String agent){
		
		//要求ヘッダがnullなら再定義
		if(requestHeader==null){
			// requestHeader is public and may have been set to null from outside, so it is
			// recreated before use.
			requestHeader=new HashMap<String, String>();
		}
		requestHeader.put("User-Agent", agent);
	}
}
