/*
 * Endurance test that launches a test shell script, follows the servo log it writes, and stops
 * everything once a servo reports too much failure. main archives and removes the old log, starts
 * the script, runs ReadTask on its own thread and schedules MyTimer once a minute. ReadTask
 * appends each log line to the shared stack list, and MyTimer parses it with parseSvLog to judge,
 * per MODE, either NG line counts or total NG time per servo. kill stops the script, archives the
 * log, ends ReadTask and cancels the timer; it also runs when the script has exited.
 */
package jp.galbevel.tool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SotaEnduranceTest {
	static final String TAG="SotaEnduranceTest";
	
	static final int MODE_ERROR_CNT = 0;
	static final int MODE_ERROR_TIME = 1;
	
	/**
	 * Selects the check MyTimer runs: MODE_ERROR_TIME sums NG duration per servo, MODE_ERROR_CNT
	 * counts NG lines per servo.
	 */
	static int MODE = MODE_ERROR_TIME;

	
	/**
	 * Most NG lines one servo may log within one timer period in count mode; 16 or more trigger
	 * kill.
	 */
	static final int Max = 15;
	/**
	 * Most total NG time per servo in milliseconds, 300000 being five minutes, before kill is
	 * called.
	 */
	static final long NGTimeMax = 300000;
	static File logfile;
	static Timer timer;

	static List<String> stack;
	static ReadTask readtask;
	static Process process;
	
	
	public static void main(String[] args){
		System.out.println("main");

		logfile = new File("/home/galbevel/vstonemagic/svlog.txt");
		if(logfile.exists()){
			System.out.println("logfile delete");
			// The previous run's log is archived under a timestamped name, then removed so the
			// reader sees only the new script's output.
			backupFile(logfile);
			logfile.delete();

		}

		System.out.println("process start");
		try {
			process = Runtime.getRuntime().exec("./test_from_java.sh &", null, new File("/home/galbevel/vstonemagic/app"));

		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		System.out.println("process started "+process.isAlive());
		
		readtask = new ReadTask();
		Thread th = new Thread(readtask);
		th.start();

		System.out.println("timerStart");
		/*** 一分に一回タイマー*/
		timer = new Timer();
		// First run after 60000 ms, then every 60000 ms; the one-minute delay gives ReadTask time
		// to create stack, which MyTimer reads.
		timer.schedule(new MyTimer(),60000, 60000);

	}
	
	static class ReadTask implements Runnable{
		/**
		 * Set by kill on the timer thread; volatile so both reading loops here see it and stop.
		 */
		volatile boolean end=false;
		@Override
		public void run() {
			System.out.println("ReadTask");

			BufferedReader br = null;
			// the timer thread reads and trims it while this one appends
			SotaEnduranceTest.stack = Collections.synchronizedList(new ArrayList<String>());
			// Polls every 500 ms until the script has created the log, or until kill ends it.
			while(br==null && !end){
				if(logfile.exists()){
					try {
						br = new BufferedReader(new FileReader(logfile));
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}
				
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
			}
			
			System.out.println("readLine");
			// At end of file readLine returns null, so the loop sleeps 100 ms and reads again,
			// picking up lines the script appends later.
			while(!end){
				String tmp=null;
				try {
					while( ( ( tmp = br.readLine() ) != null) ){
						SotaEnduranceTest.stack.add(tmp);
						if(end)break;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			try {
				if(br != null) br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	
	
	static class MyTimer extends TimerTask{
		boolean f=false;
		public void run(){
			// The size is taken once, so the check works on a fixed prefix while ReadTask keeps
			// appending.
			int length = stack.size();
			SimpleDateFormat sdfb = new SimpleDateFormat("yyyyMMdd_HHmmss");
			System.out.println("MyTimer["+sdfb.format(Calendar.getInstance().getTime())+"] : "+length);
			
			switch (MODE) {
				case MODE_ERROR_CNT:
					NGCntTask(length);
					break;
				case MODE_ERROR_TIME:
					NGTimeCntTask(length);
					break;

				default:
					break;
			}
			
			// An exited script also ends the test, even without any NG result.
			if( !process.isAlive() ){
				System.out.println("process dead");
				kill();
			}
		}
	}


	/**
	 * Indexed by servo number, so servo numbers 0 to 8 are expected. LastNGTime holds the start of
	 * a still-open NG period, 0 meaning none, and keeps its values between calls.
	 */
	static long NGTimeSum []={0,0,0,0,0,0,0,0,0}; 
	static long LastNGTime [] = {0,0,0,0,0,0,0,0,0};
 	public synchronized static void NGTimeCntTask(int length){
		
 		String laststatus[] = {"OK","OK","OK","OK","OK","OK","OK","OK","OK"};
 		
		System.out.println("NGTimeCntTask");
		// The whole log is read again each time, so the sums start again from zero.
		Arrays.fill(NGTimeSum, 0);
		SvLog log = null;
		for(int i=0 ; i< length ; i++){
			if( ( ( log = parseSvLog( stack.get(i) ) ) != null ) ){
				if(log.date==null) continue;
				// An NG line opens or restarts a period; an OK line closes it only when the last
				// status was NG, adding the gap to the sum.
				if(log.Status.indexOf("NG")>=0){
					LastNGTime[log.ServoNum] = log.date.getTime();
					laststatus[log.ServoNum] = "NG";
				}else if(log.Status.indexOf("OK")>=0){
					if(laststatus[log.ServoNum].equals("NG")){
						if(LastNGTime[log.ServoNum]>0){
							// Example: NG logged at 10:00:00 and OK at 10:03:00 add 180000 ms.
							NGTimeSum[log.ServoNum]+=log.date.getTime() - LastNGTime[log.ServoNum];
							LastNGTime[log.ServoNum]=0;
						}
						laststatus[log.ServoNum] = "OK";
					}
				}
			}
		}
		System.out.println("NGCnt check");
		
		Date now = Calendar.getInstance().getTime();
		for (int i=0;i<NGTimeSum.length;i++){
			System.out.println("id :"+i+" : "+NGTimeSum[i]);
			if(NGTimeSum[i] > NGTimeMax) kill();
			
			// A servo still in NG also counts the time up to now: with 180000 ms summed and NG for
			// the last 150000 ms, the total 330000 exceeds NGTimeMax and kill runs.
			if(laststatus[i].equals("NG") && LastNGTime[i]>0){
				if(NGTimeSum[i] + now.getTime() - LastNGTime[i] > NGTimeMax ){
					kill();
				}
			}
		}
		
	}
	public static void kill(){
		System.out.println("kill");
		// Sends SIGHUP (signal 1) to the process whose id is in the pid file, then archives the
		// log and stops the reader before killing the launched process.
		ConfigUtils.runCmd("kill -1 `cat /var/run/sotatest.pid`");
		if(logfile.exists()){
			backupFile(logfile);
			logfile.delete();
		}
		readtask.end=true;
		
		if(process != null){
			if(process.isAlive()){
				int pid = ConfigUtils.getPid(process);
				ConfigUtils.runCmd("kill "+pid);
			}
		}
		
		// Timer.cancel lets the current run finish but prevents all later runs.
		timer.cancel();
	}
	
	public static void NGCntTask(int length){
		System.out.println("NGCnt");
		int NGCnt[] ={0,0,0,0,0,0,0,0,0}; 
		SvLog log = null;
		for(int i=0 ; i< length ; i++){
			if( ( ( log = parseSvLog( stack.get(i) ) ) != null ) ){
				// A servo number outside 0 to 8 throws and is swallowed, so that line is not
				// counted.
				try{
					if(log.Status.indexOf("NG")>=0)NGCnt[log.ServoNum]++;
				}catch(Exception e){}
			}
		}

		System.out.println("NGCnt check");
		for (int i=0;i<NGCnt.length;i++){
			System.out.println("id :"+i+" : "+NGCnt[i]);
			if(NGCnt[i] > Max){
				kill();
			}
		}
		
		
		// Removing the counted lines makes each pass count only lines logged since the previous
		// one; holding the list's own lock keeps ReadTask from appending during the removal.
		synchronized (stack) {
			for(int i=0 ; i< length ; i++){
				stack.remove(0);
			}
		}
	
		
	}
	
	static SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy");
	
	public static SvLog parseSvLog(String log){
		// Group 1 is the text before "servo(", group 2 the servo number and group 3 the status; a
		// line ending in "servo(3): readpos NG" gives ServoNum 3 and Status "NG".
		String regex = "(.*)servo\\((.[0-9]*)\\): readpos (.*)";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(log);
		if(m.find()){
			SvLog svlog = new SvLog();
			svlog.ServoNum = Integer.parseInt(m.group(2));
			svlog.Status = (m.group(3));
			try {
				// parse reads the date from the start of group 1 and ignores trailing text; on
				// failure date stays null, which NGTimeCntTask skips but NGCntTask still counts.
				svlog.date=sdf.parse(m.group(1));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			
			return svlog;
		}
		return null;
	}
	
	public static class SvLog{
		public Date date;
		public int ServoNum;
		public String Status;
	}
	
	public static void backupFile(File in){
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
			// The copy is named svlog plus the current time in yyyyMMdd_HHmmss form, so each
			// backup gets its own file.
			copyFile(in,new File("/home/galbevel/vstonemagic/svlog"+sdf.format(Calendar.getInstance().getTime())+".txt"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	

	public static void copyFile(File in, File out) throws IOException{
    	FileChannel inChannel = new FileInputStream(in).getChannel();
    	FileChannel outChannel = new FileOutputStream(out).getChannel();
    	try{
        	// transferTo copies the whole file from position 0 in one call.
        	inChannel.transferTo(0, inChannel.size(), outChannel);
    	} catch(IOException e){
        throw e;
    	}finally{
        	if(inChannel != null)
        	    inChannel.close();
        	if(outChannel != null)
        	    outChannel.close();
    	}
	}
	
}
