/*
 * Holds the robot settings as one cached SotaSettingsParam, read lazily from a JSON file with Gson
 * and written back on every set or flush. setupSotaSettings applies them by running SotaStaticIP
 * and then the DNS function of an external settings program. SotaStaticIP reads through
 * getInstance, so it sees the cached copy, and edits to the file take effect only after reload.
 */
package jp.galbevel.tool;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import jp.galbevel.RobotLib.CRobotUtil;
import jp.galbevel.io.TextReader;
import jp.galbevel.io.TextWriter;
import jp.galbevel.util.StringUtils;

/**
 * Singletonパターンを使う。
 */
public class SotaSettings {
	private static final String TAG=SotaSettings.class.getSimpleName();

	private static final String SOTA_SETTINGS_FILE_PATH = "/home/galbevel/nodejs/sotasettings.json";
    private static final String EXEC_SOTA_SETTINGS_PATH = "/var/sota/goSotaSettings";

	private static class SettingsFunc {
		/**
		 * Formats as program path, -func and function name, giving "/var/sota/goSotaSettings -func
		 * dns" for DNS.
		 */
		private static final String FMT_FUNC = "%s -func %s";
		private static final String STATICIP = "staticip";
		private static final String DNS = "dns";
	}
	
	private SotaSettingsParam _sotaSettings=null;
	
	
	private static SotaSettings instance=null;

	private SotaSettings () {

	}
	
    /**
	* インスタンスを提供するメソッド<br>
	* インスタンスが無ければ作り、あればそのインスタンスを返す
	* @return Singletonインスタンス
	*/
    public static SotaSettings getInstance(){
        if(instance==null){
        	instance = new SotaSettings();
        }
        return instance;
    }

    /**
     * settingsの状態を適用する。
     */
    public static void setupSotaSettings(){
    	// StaticIP設定
    	SotaStaticIP sstip =new SotaStaticIP();
    	sstip.setStaticIp();
    	
    	// DNS設定
    	String cmds[] = { String.format(SettingsFunc.FMT_FUNC, EXEC_SOTA_SETTINGS_PATH, SettingsFunc.DNS) };
        for (String cmd : cmds) {
            CRobotUtil.Log(TAG, "[setupSotaSettings]cmd:"+cmd);
			ConfigUtils.runCmd(cmd);
		}
    }
    
    /**
     * SotaSettingsパラメーター
     */
    public SotaSettingsParam getSotaSettings(){
    	// The first call reads the file; later calls return the same object, so changes callers
    	// make to it stay in memory until flush writes them.
    	if(_sotaSettings==null) {
    		_sotaSettings=readSettings();
    	}
    	return _sotaSettings;
    }
    
    /**
     * SotaSettingsパラメーター設定
     */
    public void setSotaSettings(SotaSettingsParam sotaSettings){
    	_sotaSettings=sotaSettings;
    	// The new value is written at once, so the file matches the cache.
    	flush();
    }
    
    /**
     * パラメーター再読み込み
     */
    public void reload(){
    	_sotaSettings=readSettings();
    }
    
    /**
     * 現在のインスタンスの情報を、ファイル出力する。
     */
    public void flush(){
    	// Loading first keeps flush from writing a null object over the file.
    	if(_sotaSettings==null) {
    		_sotaSettings=readSettings();
    	}
    	writeSettings(_sotaSettings);
    }
    
    private void writeSettings(SotaSettingsParam sotaSettings) {
    	CRobotUtil.Debug(TAG,"[writeSettings]");
    	Gson gson=new GsonBuilder().setPrettyPrinting().create();
    	String jsonStr = gson.toJson(sotaSettings);
    	TextWriter tw = new TextWriter();
    	tw.write(jsonStr, SOTA_SETTINGS_FILE_PATH);
    }
    
    
    private SotaSettingsParam readSettings() {
    	CRobotUtil.Debug(TAG,"[readSettings]");
    	TextReader tr = new TextReader();
		String jsonStr = tr.read(SOTA_SETTINGS_FILE_PATH);
		CRobotUtil.Log(TAG,"[readSettings]"+jsonStr);
		
		// An empty or missing file yields default values, which reach the file only when flush or
		// setSotaSettings writes them.
		if(StringUtils.isNullOrEmpty(jsonStr)) {
			return new SotaSettingsParam();
		}
		Gson gson=new Gson();
		// Gson builds the object with its no-argument constructor, so top-level fields absent from
		// the JSON keep the defaults set in SotaSettingsParam.
		SotaSettingsParam sotaSettings=gson.fromJson(jsonStr, SotaSettingsParam.class);
    	
    	return sotaSettings;
    	
    }

}
