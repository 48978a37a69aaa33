/*
 * Launches an app as a separate "java -jar" process in its own directory, copies its stdout and
 * stderr lines to the log on two threads, and reports start and stop to one listener. start()
 * fires onStart and then startShell(), which builds the command and starts the process. For type
 * "oneshot", it also sets a timer that kills the process after 10 seconds. onStop fires when the
 * stdout relay thread ends. The class also supplies the app's title and the sound file that
 * announces it.
 */
package jp.galbevel.app;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventListener;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import jp.galbevel.RobotLib.CRobotUtil;
import jp.galbevel.sotatalk.TextToSpeechSota;
import jp.galbevel.tool.ConfigUtils;

public class SotaAppExec {
    final static String TAG="SotaAppExec";
    SotaAppParams appparam;
    /**
     * Set by startShell(); it stays null before launch or when Runtime.exec throws.
     */
    private Process process=null;

    /**
     * Used only as the fallback sound file name in getTitleSoundPath().
     */
    private int pos;
    private Timer timer;
    private TimerTask timertask;

    /** リスナーの登録 **/
    public void setListener( SotaAppExecListener listener ) {
        this.listener = listener;
    }
    public void removeListener(){this.listener =null;}
    /** リスナーオブジェクト **/
    SotaAppExecListener listener = null;

    //通知リスナー
    public interface SotaAppExecListener extends EventListener {
        void onStart(SotaAppExec exec);
        void onStop(SotaAppExec exec);
    }
    private void doOnStart(){
        if ( listener != null ) {
            listener.onStart(this);
        }
    }
    private void doOnStop(){
        if ( listener != null ) {
            listener.onStop(this);
        }
    }

    public SotaAppExec(SotaAppParams _appparam,int _pos){
        appparam=_appparam;
        pos=_pos;
    }
    /**
     * onStart fires before the process is launched, even if the launch then fails.
     */
    public void start(){
        CRobotUtil.Log(TAG,"start "+ appparam.getName());
        doOnStart();
        startShell();
    }
    private void startShell()
    {
            ArrayList<String> cmdArray = new ArrayList<>();
            cmdArray.add("java");
            cmdArray.add("-Dfile.encoding=UTF8");
            cmdArray.add("-Djava.library.path=/usr/local/share/OpenCV/java/");

            if (appparam.getExec_prop() != null)
            {
                // Split on single spaces, so "-Xmx64m -Dfoo=1" adds two arguments. They go before
                // "-jar", so the JVM receives them, not the app.
                String[] props = appparam.getExec_prop().split(" ");
                for(String string : props){
                    cmdArray.add(string);
                }
            }
            cmdArray.add("-jar");
            cmdArray.add(appparam.getExec());
            cmdArray.add("&");
            String[] cmds = cmdArray.toArray(new String[]{});

            try {

                // コマンドを実行
                 process = Runtime.getRuntime().exec(cmds, null,new File("/home/galbevel/vstonemagic/app/jar/"+ appparam.getDir()));

            } catch (IOException e) {
                e.printStackTrace();
            }
         // If exec threw, process is null and getInputStream throws inside startLogOutTask, where
         // the exception is caught and printed.
         startLogOutTask(process);

         // "app" runs until stop(); "oneshot" gets a 10 second kill timer; any other type gets
         // neither.
         switch (appparam.getType()){
            case "app":
                break;
            case "oneshot":
                timertask = new TimerTask() {
                    public void run() {
                        // Stops the process only: an alarm's stop() would also cancel its schedule
                        ConfigUtils.killPid(ConfigUtils.getPid(process));
                        // The timer cancels itself after the kill so its thread ends.
                        if (timer != null) {
                            timer.cancel();
                        }
                    }
                };
                timer = new Timer("遅延タイマー");

                System.out.println("main start：" + new Date());
//10秒後に実行
                timer.schedule(timertask, TimeUnit.SECONDS.toMillis(10));
                break;

        }


    }
    Thread thread=null;
    /**
     * Starts one relay thread for stdout and one for stderr. Only the stdout thread is built with
     * endProc true, so one launch gives at most one onStop.
     */
    private void startLogOutTask(final Process _process){
        try {
            LogOutTask outtask=new LogOutTask(true);
            outtask.logtag="App";
            outtask.is=_process.getInputStream();
                LogOutTask errortask=new LogOutTask(false);
                errortask.logtag="App:Error";
                errortask.is=_process.getErrorStream();
            outtask.start();
             errortask.start();

        }catch(Exception e){
            e.printStackTrace();
        }
    }
    class LogOutTask extends Thread{
        boolean beEnd=false;
        String logtag =null;
        InputStream is = null;
        boolean endProc=false;

        public LogOutTask(boolean endProc){
            super();
            this.endProc = endProc;
        }
        public void run() {
            // The check reads the outer process field, not _process; with no process it returns
            // without logging or notifying.
            if (process == null || is == null || logtag == null) return;
            BufferedReader br = null;
            try {
                br = new BufferedReader(new InputStreamReader(is));
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            try {
                // The loop ends when the process has exited, when readLine returns null, or when
                // beEnd is set.
                while (!beEnd) {
                    if (!process.isAlive()) {
                        //プロセスが終了していた場合
                        break;
                    }
                    String line = br.readLine();
                    if (line == null) {
                        break;
                    }
                    CRobotUtil.Log(logtag, line);
                }
            } catch (IOException e) {
                // An IOException closes the reader in finally and ends the thread without reaching
                // doOnStop.
                throw new RuntimeException(e);
            } finally {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (endProc)doOnStop();
        }

    }
    /**
     * Returns false before launch and after a failed launch.
     */
    public boolean isAlive(){
        if(process != null)return process.isAlive();
        return false;
    }
    public void stop(){
        // Kills by the pid that ConfigUtils.getPid reads from the process; cancelling the timer
        // and its task keeps a pending oneshot kill from firing later.
        ConfigUtils.killPid(ConfigUtils.getPid(process));
        if(timer != null)timer.cancel();
        if(timertask != null)timertask.cancel();

    }
    /**
     * Picks the first that applies: the configured soundfile; else, with a TTS license, the file
     * TextToSpeechSota returns for the app name; else a wav named after pos. For example, pos 3
     * gives 3.wav in the ipvoice directory.
     */
    public String getTitleSoundPath(){
        String FilePath=appparam.soundfile;
        if (FilePath == null) {
            if (ConfigUtils.isTTSLicense()) {
                FilePath = TextToSpeechSota.getTTSFile(getTitle());
            }
            if (FilePath == null){
                FilePath = "/home/galbevel/vstonemagic/ipvoice/"+pos+".wav";
            }
        }
        return FilePath;
    }
    public String getTitle(){
        return appparam.getName();
    }
}
