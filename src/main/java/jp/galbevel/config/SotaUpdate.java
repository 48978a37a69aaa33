/*
 * Updates the robot's software packages and reports progress by sound. exec_proc either installs
 * from a mounted USB drive by running its script or, when online, plays random clips on a
 * background thread while UpdateTask runs. UpdateTask gathers the upgradable package names from
 * apt-get or opkg, matches them against a built-in list plus a JSON list from updatepackage.conf,
 * and installs each match. The instance fields update and error carry the outcome from UpdateTask
 * back to exec_proc, which then plays a result clip and powers off after a successful install.
 * proc only starts the sotaupdate service and waits for that command.
 */
package jp.galbevel.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Random;

import jp.galbevel.RobotLib.CPlayWave;
import jp.galbevel.RobotLib.CRobotUtil;
import jp.galbevel.tool.ConfigUtils;

public class SotaUpdate extends SotaConfigBase {

    public SotaUpdate(SotaConfigExecListener listener) {
        super(listener);
    }

    static boolean D =true;
    static final String TAG="SotaUpdate";

    static final String TYPE_EDISON="EDISON";
    static final String TYPE_RPI="RPI";

    /**
     * Holds the directory and file name that packageUpdate passes to ConfigUtils.outputFile for
     * the Edison install output.
     */
    private static class LogFile{
        private static class Edison{
            private static final String DIR_PATH="/home/var/log/sotaupdate";
            private static final String NAME="sotaupdate.log";

        }
    }

    /**
     * One package to install: its name, the platform Type that makes packageUpdate use opkg
     * (TYPE_EDISON) or apt-get (TYPE_RPI), and whether to install even when the name is absent
     * from the upgradable list. Instances are also read from and written to the JSON file through
     * InstallPackages.
     */
    public static class InstallPackage{
        String PackageName;
        String Type=TYPE_EDISON;
        boolean isForceUpdate=false;
        public InstallPackage(String packageName,String type,boolean isForceUpdate){
            this.isForceUpdate=isForceUpdate;
            this.PackageName=packageName;
            this.Type=type;
        }

        /**
         * Compares only the name, unlike equals; a null PackageName never matches, even a null
         * argument.
         */
        public boolean equalsPackageName(String packageName){
            return ((this.PackageName!=null)&&(this.PackageName.equals(packageName)));
        }

        /**
         * Combines all three fields used by equals; 1231 and 1237 are the values Boolean.hashCode
         * gives for true and false.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result
                    + ((PackageName == null) ? 0 : PackageName.hashCode());
            result = prime * result + ((Type == null) ? 0 : Type.hashCode());
            result = prime * result + (isForceUpdate ? 1231 : 1237);
            return result;
        }
        /**
         * Two packages are equal only when name, Type and force flag all match, with null fields
         * counting as equal to each other.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            InstallPackage other = (InstallPackage) obj;
            if (PackageName == null) {
                if (other.PackageName != null)
                    return false;
            } else if (!PackageName.equals(other.PackageName))
                return false;
            if (Type == null) {
                if (other.Type != null)
                    return false;
            } else if (!Type.equals(other.Type))
                return false;
            if (isForceUpdate != other.isForceUpdate)
                return false;
            return true;
        }
    }

    /**
     * Root object of the JSON file; Gson maps its installPackages array, e.g.
     * {"installPackages":[{"PackageName":"x","Type":"RPI","isForceUpdate":false}]}.
     */
    public static class InstallPackages{
        public ArrayList<InstallPackage> installPackages =new ArrayList<>();
    }

    /**
     * Runs the update directly with no listener; after exec_proc returns, it writes START_STARTUP
     * into the menu FIFO in the background.
     */
    public static void main(String[] args){
        SotaUpdate up=new SotaUpdate(null);
        up.exec_proc();

        //起動時の再生終了を通知
        ConfigUtils.runCmdBackGround("echo 'START_STARTUP' > /home/galbevel/vstonemagic/menu.fifo", "/home/galbevel/vstonemagic");
    }

    /**
     * Hands the work to the sotaupdate system service instead of running exec_proc in this
     * process; waitFor waits only for the systemctl process to exit, and the method always returns
     * true.
     */
    @Override
    public boolean proc() {
        String run="systemctl start sotaupdate.service";
        CRobotUtil.Log(TAG, "run "+run);
        Process proc=ConfigUtils.runCmdBackGround(run,"/home/galbevel/vstonemagic/update");
        try {
            proc.waitFor();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return true;
    }
    /**
     * Returns true only after a successful online install has played its clips and issued the
     * shutdown command; the USB path, a missing connection, an error and the no-update case all
     * return false.
     */
    public boolean exec_proc(){
        // A mountable drive takes priority: its install script runs instead of the online check,
        // and no clips or result flags are involved.
        if(ConfigUtils.mountsda()){
            ConfigUtils.run_sh(new File("/mnt/inst_usb.sh"));
            // Unmounting can fail, so it is retried up to ten times with a pause between attempts;
            // after the tenth failure the drive is left mounted.
            for(int i=0;i<10;i++){
                if(ConfigUtils.umountsda()){
                    break;
                }
                CRobotUtil.wait(1000);
            }
        }else{
            if(!ConfigUtils.checkInterNet()){
                CPlayWave.PlayWave("/home/galbevel/vstonemagic/ipvoice/internet_not_connected.wav");
                return false;
            }
            // The clip thread runs while UpdateTask blocks on package commands.
            BackGroundSound task=new BackGroundSound();
            Thread th=new Thread(task);
            th.start();
            // Any exception, including runtime ones such as a Gson parse failure, becomes the
            // error flag, so the clip thread is still stopped below.
            try {
                UpdateTask();
            } catch (Exception e) {
                error =true;
            }
            try {
                // end is volatile, so the worker sees the change; polling isAlive waits for any
                // clip it is still playing to finish before the result sounds start.
                task.end=true;
                while(th.isAlive()){
                    CRobotUtil.wait(100);
                }
                CRobotUtil.wait(1000);
            } catch (Exception e) {
                error =true;
            }
            // error takes precedence over update: a failure after some packages were installed
            // still plays only the error clip and skips the shutdown.
            if(error){
                CPlayWave.PlayWave_wait("/home/galbevel/vstonemagic/update/Error_Update.wav");
            }else{
                if((update)||(linphoneupdate)){
                    //正常にアップデートした
                    CPlayWave.PlayWave_wait("/home/galbevel/vstonemagic/update/"+"Ending_Update.wav");
                    CPlayWave.PlayWave_wait("/home/galbevel/vstonemagic/update/"+"Ending_Update2.wav");
                    CPlayWave.PlayWave_wait("/home/galbevel/vstonemagic/power/"+"oyasumi.wav");
                    // Uses sudo when it is available; otherwise poweroff is run directly.
                    if(ConfigUtils.existSudo()){
                        ConfigUtils.printOutput(ConfigUtils.runCmd("sudo shutdown"));
                    }else{
                        ConfigUtils.printOutput(ConfigUtils.runCmd("poweroff"));
                    }
                    return true;
                }else{
                    //アップデートがなかった
                    CPlayWave.PlayWave_wait("/home/galbevel/vstonemagic/update/"+"No_Update.wav");
                }
            }
        }
        return false;
    }
    /**
     * Result flags shared by UpdateTask and exec_proc; nothing in this class resets them, so they
     * stay true across later calls on the same instance.
     */
    boolean update=false;
    boolean error=false;
    boolean linphoneupdate=false;

    /**
     * JSON list of extra packages, read by loadInstallPackages and overwritten by
     * saveInstallPackages.
     */
    static final String instpackagefile="/home/galbevel/vstonemagic/update/updatepackage.conf";

    /**
     * Tries the built-in packages first, then the extra packages from the file, against one
     * upgradable list; update becomes true if any packageUpdate call reports an install attempt.
     * It returns true even when nothing was installed, so callers must read update instead.
     */
    public boolean UpdateTask(){
        UpdPackageInfo updPkgInfo = getUpdatePackageInfo();
        if(updPkgInfo == null){
            update = false;
            return false;
        }
        ArrayList<InstallPackage> packs = updPkgInfo.packs;
        ArrayList<String> list_upgradable = updPkgInfo.list_upgradable;
        ArrayList<InstallPackage> extPacks = updPkgInfo.extPacks;

        // On a platform that is neither Pi nor Edison, both lists are null and this block is
        // skipped.
        if((packs!=null)&&(list_upgradable!=null)){
            for(InstallPackage installPackage:packs){
                boolean b=packageUpdate(list_upgradable.toArray(new String[0]),installPackage);
                if(b){
                    update=true;
                }
            }
        }
        if((extPacks!=null)&&(list_upgradable!=null)){
            for(InstallPackage installPackage:extPacks){
                boolean b=packageUpdate(list_upgradable.toArray(new String[0]),installPackage);
                if(b){
                    update=true;
                }
            }
        }
        return true;
    }

    /**
     * Uses the same traversal as UpdateTask but only checks names, ignoring Type and
     * isForceUpdate, so a forced package that is not in the list does not count. It still runs the
     * package-index refresh in getUpdatePackageInfo.
     */
    public boolean existUpdatePackage(){
        boolean existUpdate=false;
        UpdPackageInfo updPkgInfo = getUpdatePackageInfo();
        if(updPkgInfo == null){
            existUpdate = false;
            return existUpdate;
        }
        ArrayList<InstallPackage> packs = updPkgInfo.packs;
        ArrayList<String> list_upgradable = updPkgInfo.list_upgradable;
        ArrayList<InstallPackage> extPacks = updPkgInfo.extPacks;

        if((packs!=null)&&(list_upgradable!=null)){
            for(InstallPackage installPackage:packs){
                boolean existUpdPackage = existUpdatePackage(list_upgradable.toArray(new String[0]), installPackage.PackageName);
                if(existUpdPackage){
                    existUpdate=true;
                }
            }
        }
        if((extPacks!=null)&&(list_upgradable!=null)){
            for(InstallPackage installPackage:extPacks){
                boolean existUpdPackage = existUpdatePackage(list_upgradable.toArray(new String[0]), installPackage.PackageName);
                if(existUpdPackage){
                    existUpdate=true;
                }
            }
        }
        return existUpdate;
    }

    /**
     * Bundles the three lists gathered in one getUpdatePackageInfo call; any of them may be null.
     */
    private class UpdPackageInfo {
        ArrayList<InstallPackage> packs;
        ArrayList<String> list_upgradable;
        ArrayList<InstallPackage> extPacks;
    }

    /**
     * Refreshes the package index for the detected platform, parses the upgradable names, and
     * pairs them with that platform's fixed package list plus the list from the file. On an
     * unknown platform, packs and list_upgradable stay null; a file that fails to load leaves
     * extPacks null.
     */
    private UpdPackageInfo getUpdatePackageInfo(){
        ArrayList<InstallPackage> packs=null;
        ArrayList<String> list_upgradable =null;
        if(CRobotUtil.isRpi()){
            CRobotUtil.Log(TAG, "Rpi");
            ConfigUtils.printOutput(ConfigUtils.runCmd("apt-get update"));
            // A simulated upgrade prints lines such as 'Inst name [old] (new ...)', and cut keeps
            // the second space-separated word. Package names therefore land in the list along with
            // the second word of any other output line; only empty strings are dropped.
            String[] result = ConfigUtils.getOutputStrings(ConfigUtils.runCmd("apt-get -s upgrade | cut -d' ' -f2"));//upgradeのとき
            list_upgradable = new ArrayList<>();
            for(String str: result){
                if(str!=null &&str.length()>0){
                    list_upgradable .add(str);
                }
            }
            CRobotUtil.Log(TAG, "list_upgradable");
            for(String string:list_upgradable){
                CRobotUtil.Log(TAG, string);
            }
            packs=new ArrayList<>();
            packs.add(new InstallPackage("facedetect-rpi", "RPI", false));
            packs.add(new InstallPackage("vsmd-rpi", "RPI", false));
        }else if(CRobotUtil.isEdison()){
            CRobotUtil.Log(TAG, "Edison");
            //Edisonのパッケージアップデート確認
            //OPKGを最新にする
            ConfigUtils.printOutput(ConfigUtils.runCmd("opkg update"));
            String[] result=ConfigUtils.getOutputStrings(ConfigUtils.runCmd("opkg list-upgradable"));
            list_upgradable =new ArrayList<>();
            for(String str:result){
                // Lines reporting multiple replacers are warnings, not packages.
                if(str.contains("Multiple replacers for")){
                    continue;
                }
                if(result!=null){
                    // opkg list-upgradable lines read 'name - current - new', so exactly three
                    // parts are required and the first part is kept; any other line is ignored.
                    String[] split = str.split(" - ");
                    if((split!=null)&&(split.length ==3)){
                        list_upgradable.add(split[0]);
                    }
                }
            }
            CRobotUtil.Log(TAG, "list_upgradable");
            for(String string:list_upgradable){
                CRobotUtil.Log(TAG, string);
            }
            // UpdateTask and existUpdatePackage process these entries in list order.
            packs=new ArrayList<>();
            packs.add(new InstallPackage("libmcrypt4", "EDISON", false));
            packs.add(new InstallPackage("bash", "EDISON", false));
            packs.add(new InstallPackage("glibc-locale-ja", "EDISON", false));
            packs.add(new InstallPackage("glibc-localedata-ja-jp", "EDISON", false));
            packs.add(new InstallPackage("glibc-charmap-utf-8", "EDISON", false));
            packs.add(new InstallPackage("localedef", "EDISON", false));
            packs.add(new InstallPackage("libmcrypt4", "EDISON", false));
            packs.add(new InstallPackage("bash", "EDISON", false));
            packs.add(new InstallPackage("glibc-locale-ja", "EDISON", false));
            packs.add(new InstallPackage("glibc-localedata-ja-jp", "EDISON", false));
            packs.add(new InstallPackage("glibc-charmap-utf-8", "EDISON", false));
            packs.add(new InstallPackage("localedef", "EDISON", false));
            packs.add(new InstallPackage("facedetect-edison", "EDISON", false));

            packs.add(new InstallPackage("vsmd-edison", "EDISON", false));
        }

        UpdPackageInfo updPkgInfo = new UpdPackageInfo();
        updPkgInfo.packs = packs;
        updPkgInfo.list_upgradable = list_upgradable;

        // File entries are kept as a separate list, so UpdateTask handles them after the built-in
        // ones.
        InstallPackages instpack = loadInstallPackages();
        if(instpack != null){
            updPkgInfo.extPacks = instpack.installPackages;
        }
        return updPkgInfo;
    }

    /**
     * Reads the whole file as UTF-8 and maps it with Gson; a read error is logged and gives null.
     * Gson's exception for malformed JSON is not caught here and reaches the caller.
     */
    public static InstallPackages loadInstallPackages(){
        Gson gson = new Gson();
        byte[] dat=null;
        try {
            dat = Files.readAllBytes(new File(instpackagefile).toPath());
        } catch (IOException e) {
            CRobotUtil.Err(TAG, instpackagefile+" open error");
            e.printStackTrace();
        }
        if(dat!=null){
            String json=null;
            try {
                json = new String(dat, "UTF-8");
                InstallPackages packs = gson.fromJson(json, InstallPackages.class);
                return packs;
            } catch (UnsupportedEncodingException e) {
                CRobotUtil.Err(TAG, instpackagefile+" error");
                e.printStackTrace();
            }
        }
        return null;
    }
    /**
     * Replaces the whole file with pretty-printed JSON of packs. Write errors are only printed,
     * and the writer is closed in finally even after a failed write.
     */
    public static void saveInstallPackages(InstallPackages packs){
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        String str = gson.toJson(packs);
        BufferedWriter bw=null;
        try {
            bw = new BufferedWriter(new FileWriter(new File(instpackagefile)));
            bw.write(str);
            bw.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }finally{
            try {
                if(bw!=null){
                    bw.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Unpacks an InstallPackage; Type must be non-null because the overload calls equals on it.
     */
    boolean packageUpdate(String[] list_upgradable, InstallPackage pack){
        return packageUpdate( list_upgradable, pack.PackageName, pack.Type, pack.isForceUpdate);
    }
    /**
     * Returns true when an install command was run, not when it succeeded, since exit codes are
     * not checked. Unless forced, a package is installed only if its exact name is in the
     * upgradable list.
     */
    boolean packageUpdate(String[] list_upgradable,String packname,String type,boolean isForceUpdate){
        if(type.equals(TYPE_EDISON)){
            if (!isForceUpdate) {
                if (!existUpdatePackage(list_upgradable, packname)) {
                    return false;
                }
            }
            String cmd="opkg install " + packname;
            CRobotUtil.Log(TAG, cmd);
            // stderr is merged into the process output, which is passed with the log location to
            // outputFile; waitFor then holds the loop until opkg exits.
            Process proc=ConfigUtils.runCmdBGRedirectErr(cmd, null);
            ConfigUtils.outputFile(proc,LogFile.Edison.DIR_PATH, LogFile.Edison.NAME);
            try {
                proc.waitFor();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return true;
        }else if(type.equals(TYPE_RPI)){
            // --force-yes and -y let the install run without prompts.
            String cmd="apt-get install " + packname+" --force-yes -y";
            // Forced installs skip the upgradable check, so a package missing from the list is
            // still installed.
            if (isForceUpdate) {
                CRobotUtil.Log(TAG, cmd);
                ConfigUtils.printOutput(ConfigUtils.runCmd(cmd));
                return true;
            } else {
                if (!existUpdatePackage(list_upgradable, packname)) {
                    return false;
                }
                CRobotUtil.Log(TAG, cmd);
                ConfigUtils.printOutput(ConfigUtils.runCmd(cmd));
                return true;
            }
        }else{
            // An unknown Type installs nothing and counts as no update.
            CRobotUtil.Log(TAG, "Type Error : "+type);
            return false;
        }
    }
    /**
     * Matches names exactly and case-sensitively, so 'bash' does not match 'bash-completion'; it
     * also logs whether an update was found.
     */
    private boolean existUpdatePackage(String[] list_upgradable, String packname) {
        boolean isupdate=false;
        CRobotUtil.Log(TAG, packname+" version check");
        for(String target:list_upgradable){
            if(target.equals(packname)){
                isupdate=true;
                break;
            }
        }
        if(isupdate){
            CRobotUtil.Log(TAG, packname + " update Found");
        }else{
            CRobotUtil.Log(TAG, packname+" update Not Found");
        }
        return isupdate;
    }

    /**
     * Compares dotted versions part by part after removing spaces, as numbers rather than text.
     * For example, now '1.9.0' and new '1.10.0' tie on 1, then 10 > 9 gives true; equal versions
     * give false. Both strings need three numeric parts wherever the earlier parts tie, otherwise
     * Integer.valueOf or the array index throws.
     */
    boolean versionCheck(String now_str,String new_str){
        boolean update=false;
        System.out.println("now:"+now_str+" , new:"+new_str);
        String[] newvi=new_str.replaceAll(" ", "").split("\\.");
        String[] oldvi=now_str.replaceAll(" ", "").split("\\.");
        if(Integer.valueOf(newvi[0])>Integer.valueOf(oldvi[0])){
            update=true;
        }else if(Integer.valueOf(newvi[0]).intValue()==Integer.valueOf(oldvi[0]).intValue()
                && Integer.valueOf(newvi[1])>Integer.valueOf(oldvi[1])){
            update=true;
        }else if(Integer.valueOf(newvi[0]).intValue()==Integer.valueOf(oldvi[0]).intValue()
                && Integer.valueOf(newvi[1]).intValue()==Integer.valueOf(oldvi[1]).intValue()
                && Integer.valueOf(newvi[2])>Integer.valueOf(oldvi[2])){
            update=true;
        }
        return update;
    }
    /**
     * Plays a random clip after each run of 150 short pauses until exec_proc sets end.
     */
    class BackGroundSound implements Runnable{
        volatile boolean end;
        public BackGroundSound() {
            end=false;
        }
        @Override
        public void run() {
            Random rand=new Random();
            String path="/home/galbevel/vstonemagic/update/";

            // When end is seen inside the pause loop, the for loop breaks, but one clip is still
            // chosen and played before the while condition is checked again.
            while(!end){
                for(int i=0;i<150;i++){
                    CRobotUtil.wait(100);
                    if(end){
                        break;
                    }
                }

                // nextInt(5) returns 0 to 4, one case per clip.
                switch(rand.nextInt(5)){
                    case 0:
                        CPlayWave.PlayWave_wait(path+"e.wav");
                        break;
                    case 1:
                        CPlayWave.PlayWave_wait(path+"f.wav");
                        break;
                    case 2:
                        CPlayWave.PlayWave_wait(path+"b.wav");
                        break;
                    case 3:
                        CPlayWave.PlayWave_wait(path+"c.wav");
                        break;
                    case 4:
                        CPlayWave.PlayWave_wait(path+"d.wav");
                        break;
                }
            }
        }
    }

}
