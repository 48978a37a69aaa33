package jp.galbevel.util;

public class StringUtils {

	
	public static final String EMPTY = "";
	
	/**
	 * null or 空文字をtrue 
	 * @param val 判定する文字列
	 * @return nullまたは空文字の場合true
	 */
	public static boolean isNullOrEmpty(String val) {
		return ((val == null) || (val.length() <= 0));
	}
	
	/**
	 * 文字列を数値に変換 エラー時はデフォルト値を返す
	 * @param val 変換する文字列
	 * @param defaultVal デフォルト値
	 * @return 変換結果
	 */
	public static int toInt(String val,int defaultVal){
		// Null, empty or unparsable input yields defaultVal, e.g. "12a", " 12" or "3000000000".
		int convval=defaultVal;
		if(!isNullOrEmpty(val)){
			try {
				convval=Integer.parseInt(val);
			} catch (Exception ex) {
				ex.printStackTrace();
				convval=defaultVal;
			}
		}
		return convval;
	}
	
	/**
	 * 文字列を真偽値に変換 null or 空文字の場合はデフォルト値を返す
	 * @param val 変換する文字列
	 * @param defaultVal デフォルト値
	 * @return 変換結果
	 */
	public static boolean toBoolean(String val,boolean defaultVal){
		boolean convval=defaultVal;
		if(!isNullOrEmpty(val)){
			try {
				// parseBoolean does not throw; anything but "true" in any case gives false, so
				// "yes" returns false, not defaultVal.
				convval=Boolean.parseBoolean(val);
			} catch (Exception ex) {
				ex.printStackTrace();
				convval=defaultVal;
			}
		}
		return convval;
	}
}
