package jp.galbevel.network;

/**
 * The answer to an HttpRequest, filled by HttpHelper.HttpProc: -1 when no exchange took place.
 */
public class HttpResponse {
	public int responseCode = -1;
	public byte[] responseBody = null;
}
