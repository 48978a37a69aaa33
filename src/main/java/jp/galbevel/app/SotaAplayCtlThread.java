/*
 * Creates a named pipe and empties a run directory at construction, then reads text commands from
 * the pipe on its own thread and starts or kills audio playback processes grouped under a
 * caller-chosen key. exec() opens the pipe and loops: it drops keys whose processes have all
 * exited, blocks until popFifo returns text, queues each line in cmdlist, and handles the queued
 * lines in order. A "play" line goes through aplay(), which records the started processes in
 * processmap under the key. A "stop" line kills the living processes recorded under that key.
 * run() calls exec() again after 3 seconds whenever it returns, and a shutdown hook deletes the
 * pipe file when the JVM exits.
 */
package jp.galbevel.app;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import jp.galbevel.RobotLib.CRobotUtil;
import jp.galbevel.system.SotaAppManager;
import jp.galbevel.tool.ConfigUtils;

public class SotaAplayCtlThread extends Thread {
    final static String TAG = "SotaAplayCtlThread";
    /**
     * Pipe path: the constructor recreates it with mkfifo, exec() reads from it, and the Shutdown
     * hook deletes it.
     */
    private final static String FIFO_NAME = "/home/galbevel/vstonemagic/wavplay.fifo";
    private final static String PIR_DIR = "/var/run/vswave";
    /**
     * Both run() and exec() loop while this is true; once it is false they stop after the current
     * blocking read returns.
     */
    boolean EndFlag = true;
    /**
     * Maps the key of a play line to the one or two processes started for it. A later play with
     * the same key replaces the entry, so the earlier processes can no longer be stopped by that
     * key.
     */
    HashMap<String,Process[]> processmap = null;

    public SotaAplayCtlThread() {
        super();
        Runtime.getRuntime().addShutdownHook(new Shutdown());
        processmap=new HashMap<String,Process[]>();
        File fifo = new File(FIFO_NAME);
        // Any old pipe file is deleted first so mkfifo, run through a shell, can create a fresh
        // one at the same path.
        if (fifo.exists()){
            fifo.delete();}
        ConfigUtils.runCmd("mkfifo "+FIFO_NAME);
        File dir = new File(PIR_DIR);
        if (!dir.exists()){
            dir.mkdir();
        }else{
            // Only files are removed; File.delete fails on a subdirectory that still has contents.
            File[] files = dir.listFiles();
            for (int i=0;i<files.length;i++){
                files[i].delete();
            }
        }
    }
    //removes the fifo on JVM shutdown
    private class Shutdown extends Thread{
        public void run(){
            File fifo = new File(FIFO_NAME);
            if (fifo.exists()){
                fifo.delete();
            }
        }
    }
    /**
     * exec() returns false when the pipe cannot be opened, so this loop retries every 3000 ms
     * until EndFlag is cleared.
     */
    public void run(){
        super.run();
        while (EndFlag) {
            exec();
            CRobotUtil.wait(3000);
        }
    }

    /**
     * Reads the private "pid" field of the Process implementation by reflection and returns -1 on
     * any failure, such as a missing field or denied access; here its result is only logged.
     */
    private static  Integer getPid(Process process){
        try {
            Class<?> cProcessImpl = process.getClass();
            Field fPid = cProcessImpl.getDeclaredField("pid");
            if (!fPid.isAccessible()) {
                fPid.setAccessible(true);
            }
            return fPid.getInt(process);
        }catch (Exception e){

        }
        return -1;
    }
    /**
     * Queue of pending command lines: new lines are appended at the end and handled from index 0.
     */
    ArrayList<String> cmdlist=new ArrayList<String>();

    public boolean exec(){
        CRobotUtil.setDebugOut(TAG,false);
        CRobotUtil.Log(TAG, "start");

        SotaAppManager.NamedPipeUtil fifo=new SotaAppManager.NamedPipeUtil(FIFO_NAME);
        // A failed open returns false, and run() retries after its 3 second wait.
        if (!fifo.openFifo()) {
            CRobotUtil.Err(TAG, "Can not open Bottun Fifo");
            return false;
        }
        while(EndFlag) {
            String str=null;
            //死んだプロセスを消す
            ArrayList<String> remove = new ArrayList<String>();
            for (String string : processmap.keySet()) {
                Process[] p = processmap.get(string);
                if (p != null) {
                    boolean Alive = false;
                    for (Process process : p) {
                        if (process.isAlive()) {
                            Alive = true;
                        }
                    }

                    // An entry is dropped only when none of its processes is alive; in a pair, one
                    // running process keeps the key.
                    if (!Alive) {
                        remove.add(string);
                    }
                }
            }
            for (String object : remove) {
                processmap.remove(object);
            }
            while(EndFlag){
                // A null result makes the loop close and reopen the pipe before reading again; a
                // failed reopen ends exec() with false.
                str = fifo.popFifo();
                CRobotUtil.Log(TAG,  "into fifo " +  str);
                if (str != null) break;
                fifo.closeFifo();
                if (!fifo.openFifo()) {
                    CRobotUtil.Err(TAG, "Can not open Bottun Fifo");
                    return false;
                }
            }
            // One read may carry several commands, one per line. For example,
            // "play,k1,/tmp/a.wav\nstop,k2" queues two entries.
            String[] lines = str.split("\n");
            CRobotUtil.Log(TAG,  "lines " +  lines.length);
            for (String string : lines) {
                CRobotUtil.Log(TAG,  string);
                cmdlist.add(string);
            }

            //each line is "command,key[,file]"
            int sizetemp=cmdlist.size();
            for(int i=0;i<sizetemp;i++) {
                String[] cmds = cmdlist.get(0).split(",");
                CRobotUtil.Log(TAG, "cmds " + cmds.length);
                for (String string : cmds) {
                    CRobotUtil.Log(TAG, string);
                }
                CRobotUtil.Debug(TAG, "switch");
                // contains() matches any first field that includes "play", and play is tested
                // before stop. For example, "play,k1,/tmp/a.wav" calls aplay("/tmp/a.wav","k1"). A
                // play line with fewer than three fields does nothing.
                if (cmds[0].contains("play")) {
                    try {
                        if (cmds.length>=3)
                        {
                            CRobotUtil.Debug(TAG, "aplay");
                            CRobotUtil.Log(TAG, "aplay "+cmds[2]+ " 2>&1");
                            aplay(cmds[2],cmds[1]);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (cmds[0].contains("stop")) {
                    CRobotUtil.Debug(TAG, "stop");
                    try {
                        // If a stop line has no key field, cmds[1] throws
                        // ArrayIndexOutOfBoundsException, which the catch below absorbs.
                        Process[] process = processmap.get(cmds[1]);
                        if (process != null) for (Process process2 : process) {
                            if (process != null && process2.isAlive()) {
                                ConfigUtils.killProcess(process2);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The entry is removed whichever branch ran or threw, so a bad line is never
                // retried.
                cmdlist.remove(0);
            }
        }

        fifo.closeFifo();
        CRobotUtil.Log(TAG, "end");
        return true;
    }


    /**
     * Starts aplay on the file with a fixed working directory. When isEdison() is true it starts
     * one process; otherwise it starts a second one playing the same file on device "onbord". The
     * array is stored under the key, replacing any earlier entry. It returns the first process, or
     * null when starting one throws IOException.
     */
    private Process aplay(String file,String key){
        if (CRobotUtil.isEdison()) {
            ProcessBuilder pb;
            pb = new ProcessBuilder("aplay",file);
            pb.directory(new File("/home/galbevel/vstonemagic"));
            try {
                pb.redirectErrorStream(true);
                final Process process = pb.start();
                CRobotUtil.Debug(TAG,"aplay "+ getPid(process));
                processmap.put(key,new Process[]{process});
                return process;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else{
            //raspberry pi
            ProcessBuilder pb;
            ProcessBuilder pb2;
            pb = new ProcessBuilder("aplay",file);
            pb2 = new ProcessBuilder("aplay","-D","onbord",file);
            pb.directory(new File("/home/galbevel/vstonemagic"));
            pb2.directory(new File("/home/galbevel/vstonemagic"));
            try {

                pb.redirectErrorStream(true);
                final Process process = pb.start();
                final Process process2 = pb2.start();
                CRobotUtil.Debug(TAG,"aplay rpi "+ getPid(process));
                processmap.put(key,new Process[]{process,process2});

                return process;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }



    /**
     * Largest kernel-log timestamp handled so far; only lines with a later timestamp trigger the
     * USB reset.
     */
    double LastDmesgError=0;
    /**
     * Runs dmesg through grep and takes each line's first space-separated token as a bracketed
     * timestamp; for example, "[123.456]" parses as 123.456. A timestamp newer than LastDmesgError
     * is recorded, then the device is unbound and bound again through sysfs, with 1 second waits.
     * A token that fails to parse is skipped by the empty catch.
     */
    private void checkDmesg(){
        boolean beReload=false;

        Process process= ConfigUtils.runCmd("dmesg | grep ' Signal while waiting for configure endpoint command'");
        String[] hoge =ConfigUtils.getOutputStrings(process);
        for (String str : hoge)
        {
            CRobotUtil.Debug(TAG,str);
            String[] strs=str.split(" ");
            if (strs[0] != null)
            {

                try{
                    double tmp= Double.parseDouble(strs[0].replace("[","").replace("]","").replace(" ",""));
                    if (tmp>LastDmesgError)
                    {
                        LastDmesgError=tmp;
                        if (!beReload)
                        {
                            CRobotUtil.Debug(TAG,"restart USB");
                            ConfigUtils.runCmd("echo -n '1-1.1' > /sys/bus/usb/drivers/usb/unbind");
                            CRobotUtil.wait(1000);
                            ConfigUtils.runCmd("echo -n '1-1.1' > /sys/bus/usb/drivers/usb/bind");
                            CRobotUtil.wait(1000);
                        }
                    }

                }catch (Exception e){
                }

            }
        }

    }
}
