/*
 * Reads the robot's IPv4 address aloud. getIPaddress runs ifconfig filtered for the wired
 * interface, eth or enp depending on CRobotUtil.isRpi or isEdison, and falls back to wlan when no
 * address line appears. It parses the four numbers into an IPconfig. proc plays one clip per digit
 * with pauses between parts, adds clips for a wired link and for the static-IP setting, and plays
 * a not-connected clip when no address is found.
 */
package jp.galbevel.config;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.galbevel.RobotLib.CPlayWave;
import jp.galbevel.RobotLib.CRobotUtil;
import jp.galbevel.tool.ConfigUtils;
import jp.galbevel.tool.SotaSettings;

//IPアドレス読み上げのwrapper

public class SotaIPAddress extends SotaConfigBase{

    public SotaIPAddress(SotaConfigExecListener listener){
        super(listener);
    }

    static boolean D = true;
    static final String TAG = "SotaIPAddress";

    public static void main(String[] args) {
        SotaIPAddress ip = new SotaIPAddress(null);
        ip.exec();
    }
    
    //固定IPかどうか
    private boolean isStaticIp(){
        SotaSettings isStaticIPflag = SotaSettings.getInstance();
        if(isStaticIPflag.getSotaSettings().enableStaticIP == true){
            return true;
        }else{
            return false;
        }
    }
    /**
     * IP and IPs are set together, only through setIPs.
     */
    public static class IPconfig {
        //いらないかも
        public String IP;
        //IPアドレスを4つの数値に分割したもの
        String[] IPs;
        public boolean isEth = false;
        
        public String getIP(){ return IP;};
        public boolean isEth(){ return isEth;};
        void setIPs(String[] iPs){
            if( iPs != null && iPs.length == 4){
                IPs = iPs;
                IP = iPs[0] + "." + iPs[1] + "." + iPs[2] + "." + iPs[3];
            }else{
                return;
            }
        };
    };
    
    
    //ifconfig の返り値からIPアドレスを拾ってくる (有線を優先し、無ければwlan)
    public static IPconfig getIPaddress(){
        String[] results = null;
        IPconfig ip = new IPconfig();
    // When neither check is true, results stays null and the wlan query is used.
    if(CRobotUtil.isRpi()){
        // grep -A 1 prints each matching line and the line after it, so results[1] is expected to
        // be the address line.
        results = ConfigUtils.getOutputStrings(ConfigUtils.runCmd("ifconfig | grep eth -A 1", "/home/galbevel/vstonemagic/ipvoice"));
    }else if(CRobotUtil.isEdison()){
        results = ConfigUtils.getOutputStrings(ConfigUtils.runCmd("ifconfig | grep enp -A 1", "/home/galbevel/vstonemagic/ipvoice"));
    }
        // Only the second line is checked. An eth interface without an address falls back to wlan,
        // and isEth stays false.
        if ( results != null && results.length > 1 && results[1].contains("inet addr:") ){
            ip.isEth = true;
        }else{
        results = ConfigUtils.getOutputStrings(ConfigUtils.runCmd("ifconfig | grep wlan -A 1", "/home/galbevel/vstonemagic/ipvoice"));
        }
        
        CRobotUtil.Debug(TAG, "get String");
        for(String string: results ){
            CRobotUtil.Debug(TAG, string);
        }
        if(results != null && results.length > 1 && results[1].contains("inet addr:")){
            String regex = "([0-9]+)\\.([0-9]+)\\.([0-9]+)\\.([0-9]+)";
            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(results[1]);
            if(m.find()){
                CRobotUtil.Debug(TAG,"1:"+m.group(1));
                CRobotUtil.Debug(TAG,"2:"+m.group(2));
                CRobotUtil.Debug(TAG,"3:"+m.group(3));
                CRobotUtil.Debug(TAG,"4:"+m.group(4));
                ip.setIPs(new String[] { m.group(1),m.group(2),m.group(3),m.group(4)});
                return ip;
            }
        }else{
            //エラーの対応
            return null;
        }
        // Reached when the line contains "inet addr:" but no dotted quad is found.
        return null;
    }
    /**
     * Always returns false. ip.IPs is non-null here because getIPaddress returns a non-null object
     * only after setIPs receives four parts.
     */
    public boolean proc() {
        CRobotUtil.setDebugOut(TAG, false);
        IPconfig ip = getIPaddress();
        //とりあえず一桁ずつ読み上げ
        if(ip != null){
            for(int i=0;i<4;i++){
                for(int j=0;j< ip.IPs[i].length();j++){
                    CPlayWave.PlayWave_wait("/home/galbevel/vstonemagic/ipvoice/"+ip.IPs[i].substring(j,j+1)+".wav");
                }
                if(i!=3){
                    //区切りの間
                    CRobotUtil.wait(1000);
                }
            }
            // These clips play after the whole address.
            if(ip.isEth()){
                CPlayWave.PlayWave_wait("/home/galbevel/vstonemagic/ipvoice/eth.wav");
            }
            if(this.isStaticIp()){
                CPlayWave.PlayWave_wait("/home/galbevel/vstonemagic/ipvoice/isStatic.wav");
            }
        }else{
            CPlayWave.PlayWave_wait("/home/galbevel/vstonemagic/ipvoice/ip_not_connected.wav");
        }
        return false;
    }
}
