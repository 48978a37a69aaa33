/*
 * Connects the robot to Wi-Fi by WPS and reports the outcome with LED colours and voice clips.
 * proc connects to robot memory, sets the WPS-mode LEDs and runs wps_start.sh. It then polls
 * wpa_cli's wpa_state until COMPLETED or INACTIVE, and after that polls ifconfig until wlan0 shows
 * an address that checkIP accepts. Every exit after wps_start.sh is attempted plays a clip and
 * runs wps_end.sh. The cancel flag is read by both polling loops, and main runs the whole sequence
 * standalone through exec with no listener.
 */
package jp.galbevel.config;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import jp.galbevel.RobotLib.CPlayWave;
import jp.galbevel.RobotLib.CRobotMem;
import jp.galbevel.RobotLib.CRobotPose;
import jp.galbevel.RobotLib.CRobotUtil;
import jp.galbevel.RobotLib.CSotaMotion;
import jp.galbevel.tool.ConfigUtils;

//WPSでWi-Fiに接続し、結果を音声で知らせる

public class ConnectWifiWPS extends SotaConfigBase{

    private static final String TAG = "ConnectWifiWPS";

    public ConnectWifiWPS(SotaConfigExecListener listener){
        super(listener);
    }
    /**
     * Runs without a listener, so exec fires no onStart or onStop callbacks around proc.
     */
    public static void main(String[] args) {
        ConnectWifiWPS qr = new ConnectWifiWPS(null);
        qr.exec();
    }
    /**
     * Once true, the state poll stops before its next pass and proc plays the cancel clip, ends
     * WPS and returns false. It is not checked again after the address poll.
     */
    boolean cancel = false;
    /**
     * Returns true only when WPS reached COMPLETED and wlan0 then reported a well-formed address.
     * Every failure, timeout or cancel returns false.
     */
    public boolean proc() {
        CRobotUtil.setDebugOut(TAG, true);
        boolean error = false;
        CRobotMem mem = new CRobotMem();
        CSotaMotion motion = new CSotaMotion(mem);
        // On a failed memory connection proc returns false before any LED, sound or script is
        // used.
        if(!mem.Connect())return false;
        motion.InitRobot_Sota();
        CRobotPose pose = new CRobotPose();

        //wsp接続モードにする
        pose.setLED_Sota(Color.BLUE, Color.BLUE, 0, Color.GREEN);
        motion.play(pose, 50);

        //note: wps_start.shの標準出力にエラーがあるか
        try {
            // The 2>&1 merges the script's stderr into stdout, so printOutput shows its errors
            // too. Any exception while running or printing takes the catch path, which plays the
            // error clip and still runs wps_end.sh.
            ConfigUtils.printOutput(ConfigUtils.runCmd("./wps_start.sh 2>&1", "/home/galbevel/vstonemagic/wps/"));
            error = true;
        } catch (Exception e) {
            CPlayWave.PlayWave_wait("/home/galbevel/vstonemagic/wps/connect_error.wav");
            ConfigUtils.printOutput(ConfigUtils.runCmd("./wps_end.sh 2>&1", "/home/galbevel/vstonemagic/wps/"));
            e.printStackTrace();
            return false;
        }
        // Polls wpa_state up to 40 times with at least 500 ms of wait each, so 20 s or more in
        // all. It stops early once cancel is set.
        for(int j=0;j<40 && !cancel;j++){
            // The LEDs go dark here and return to the WPS colours at the end of each pass, so the
            // lights flash while waiting.
            pose.setLED_Sota(Color.BLACK, Color.BLACK, 0, Color.BLACK);
            motion.play(pose, 100);
            
            // Only the first line of output is read, which is the grep match if one exists.
            Process process = ConfigUtils.runCmd("wpa_cli status | grep wpa_state", "/home/galbevel/vstonemagic/wps/");
            BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
            try{
                String ret = br.readLine();
                CRobotUtil.Debug(TAG, ret);
                // INACTIVE means the attempt ended without a connection. Any state other than
                // these two, or no state line at all, keeps polling.
                if(ret == null){
                }else if(ret.contains("INACTIVE")){
                    error = true;
                    break;
                }else if(ret.contains("COMPLETED")){  //COMPLETEDが付いたらIPアドレスを確認する前にループを抜ける
                    error = false;
                    break;
                }
            }catch(IOException e) {
                e.printStackTrace();
            }
            pose.setLED_Sota(Color.BLUE, Color.BLUE, 0, Color.GREEN);
            motion.play(pose, 300);
            CRobotUtil.wait(500);
        }
        // Cancel is checked before error, so a cancelled run plays the cancel clip rather than the
        // error clip.
        if(cancel){
            pose.setLED_Sota(Color.BLACK, Color.BLACK, 0, Color.GREEN);
            motion.play(pose, 50);
            CPlayWave.PlayWave_wait("/home/galbevel/vstonemagic/wps/wps_cancel.wav");
            ConfigUtils.printOutput(ConfigUtils.runCmd("./wps_end.sh 2>&1", "/home/galbevel/vstonemagic/wps/"));
            return false;
        }
        // Besides INACTIVE, error is still true from the script step when all 40 polls pass
        // without either state, so a timeout is reported as a failure.
        if(error){
            pose.setLED_Sota(Color.BLACK, Color.BLACK, 0, Color.GREEN);
            motion.play(pose, 50);
            CPlayWave.PlayWave_wait("/home/galbevel/vstonemagic/wps/connect_error.wav");
            ConfigUtils.printOutput(ConfigUtils.runCmd("./wps_end.sh 2>&1", "/home/galbevel/vstonemagic/wps/"));
            return false;
        }
        // Set to true so the address loop, whose condition includes error, runs until an address
        // is found.
        error = true;
        //WPSはwlan0にIPアドレスを設定するまでに時間がかかる
        for(int j=0;j<30 && !cancel && error;j++){
            pose.setLED_Sota(Color.BLACK, Color.BLACK, 0, Color.BLACK);
            motion.play(pose, 100);
            
            Process process = ConfigUtils.runCmd("ifconfig");
            BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String ret;
            String inetstr = "inet addr:";
            try {
                while ((ret = br.readLine()) != null) {
                    if(ret.contains("wlan0")){
                        // In this ifconfig format the address is on the line after the wlan0
                        // header line.
                        String s = br.readLine();
                        int inet = s.indexOf(inetstr);
                        int bnet = s.indexOf("Bcast:");
                        CRobotUtil.Debug(TAG, "inet "+inet+" bnet "+bnet);
                        // Skips to the next output line when the line lacks either marker, so
                        // scanning continues.
                        if(inet < 0 || bnet < 0) continue;
                        String s2 = s.substring(inet+inetstr.length(),bnet-1).replaceAll(" ","");
                        if(checkIP(s2)){
                            error=false;
                            // The break leaves only the line loop. The for loop sees error false
                            // and stops after this pass's LED change and wait.
                            break;
                        }
                    }
                }
            }catch (Exception e) {
            e.printStackTrace();
            }
            pose.setLED_Sota(Color.GREEN, Color.GREEN, 0, Color.GREEN);
            motion.play(pose, 300);
            CRobotUtil.wait(500);
        }
        
        if(error){
            pose.setLED_Sota(Color.BLACK, Color.BLACK, 0, Color.GREEN);
            motion.play(pose, 50);
            CPlayWave.PlayWave_wait("/home/galbevel/vstonemagic/wps/connect_error.wav");
            ConfigUtils.printOutput(ConfigUtils.runCmd("./wps_end.sh 2>&1", "/home/galbevel/vstonemagic/wps/"));
            return false;
        }else{
            pose.setLED_Sota(Color.BLACK, Color.BLACK, 0, Color.GREEN);
            motion.play(pose, 50);
            CPlayWave.PlayWave_wait("/home/galbevel/vstonemagic/wps/connected.wav");
            ConfigUtils.printOutput(ConfigUtils.runCmd("./wps_end.sh 2>&1", "/home/galbevel/vstonemagic/wps/"));
            return true;
        }
    }
    static String pattern = "^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$";
    public static boolean checkIP(String str){
        // String.matches requires the whole string to match, so leading or trailing text fails.
        return str.matches(pattern);
    }
    //共通化したいなあ
    public static ArrayList<String> printInputStream(InputStream is) throws IOException {
        ArrayList<String> list = new ArrayList<String>();
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        try {
            for (;;) {
                String line = br.readLine();
                if (line == null) {
                    break;
                }
                list.add(line);
            }
            return list;
        } finally {
            br.close();
        }
    }
}
