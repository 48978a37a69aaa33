/*
 * Runs shell commands on the device and reads their output, and on top of that mounts a USB drive,
 * checks connectivity, restarts Wi-Fi, kills processes, records the installed package version and
 * reads a hardware code. Commands go through /bin/sh -c with a sudo prefix when sudo exists, and
 * runCmd waits for exit before getOutputStrings collects stdout. It also makes HTTP GET and JSON
 * POST calls, and caches a license expiry date for a day in two static fields shared across calls.
 * Servo meter CSV and servo log files are turned into hand-built JSON strings, and the log summary
 * is posted with the hardware code attached.
 */
package jp.galbevel.tool;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.galbevel.RobotLib.CRobotUtil;
import jp.galbevel.config.ConnectWifiQRCode;
import jp.galbevel.network.HttpHelper;
import jp.galbevel.network.HttpRequest;
import jp.galbevel.network.HttpResponse;
import jp.galbevel.util.StringUtils;

/**
 * Every member is static and the class keeps no per-instance state.
 */
public class ConfigUtils {

	
	static boolean D = false;
	static final String TAG 	= "Utils";
	
	/**
	 * The trailing Z appends the numeric zone offset, for example +0900 when the zone is JST.
	 */
	private static final String FMT_DATE_TIME = "yyyy/MM/dd HH:mm:ssZ";
	/**
	 * Passed to TimeZone.getTimeZone, which falls back to GMT for an ID it does not recognise.
	 */
	private static final String TIME_ZONE_JST = "JST";
	/**
	 * Header line that outputFile writes before each block of process output, with %s filled by
	 * getDateTimeNow().
	 */
	private static final String FMT_SOTA_UPDATE_START_LOG = "sota update log : %s";
	
	static String SoundFilePath = "/home/galbevel/vstonemagic/";
	/**
	 * The presence of this file decides whether runCmdBackGround and runCmdBGRedirectErr prefix
	 * commands with sudo.
	 */
	public static boolean existSudo() {
		return (new File("/usr/bin/sudo")).exists();
	}
	/**
	 * Returns null when the script file is missing. Otherwise it marks the script executable, runs
	 * it with sh from /home, waits, and returns its stdout lines.
	 */
	public static String[] run_sh(File sh) {
		if (!sh.exists()) return null;
		runCmd("chmod +x " + sh.getAbsolutePath());
		Process process1 = runCmd("sh " + sh.getAbsolutePath());
		return getOutputStrings(process1);
	}
	public static Process runCmd(String cmd) {
		return runCmd(cmd, "/home");
	}
	/**
	 * Blocks until the command exits. An interrupt is printed and the process is returned anyway,
	 * possibly still running.
	 */
	public static Process runCmd(String cmd, String dir) {
		Process process =  runCmdBackGround(cmd, dir);
		try {
			process.waitFor();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return process;
	}
	public static Process runCmdBackGround(String cmd) {
		return runCmdBackGround(cmd, "/home");
	}

	/**
	 * The whole string goes to /bin/sh -c, so pipes, ';' chains and redirections in cmd are
	 * interpreted by the shell. The call does not wait for the command to finish.
	 */
	public static Process runCmdBackGround(String cmd, String dir) {
		if (ConfigUtils.existSudo()) {
			cmd = "sudo " + cmd;
		}
		CRobotUtil.Debug(TAG, cmd);
		Process process = null;
		String[] cmds = {"/bin/sh", "-c", cmd};
		try {
			// A null environment makes the child inherit this JVM's environment. An IOException
			// leaves process null, and that null is returned.
			process = Runtime.getRuntime().exec(cmds, null, new File(dir));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return process;
	}

	public static Process runCmd_withOut(String cmd, String[] outs) {
		return runCmd_withOut(cmd, "/home", outs);
	}
	/**
	 * Writes each element of outs as one line on the command's stdin, then waits for the command
	 * to exit.
	 */
	public static Process runCmd_withOut(String cmd,String dir, String[] outs) {
		Process process = runCmdBackGround(cmd, dir);
		PrintStream ps = new PrintStream(process.getOutputStream());
		for (String string : outs) {
			ps.println(string);
		}
		// Closing stdin gives the command end-of-input, so a command that reads until EOF can
		// finish before waitFor.
		ps.close();
		try {
			process.waitFor();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return process;
	}
	
	
	/**
	 * Unlike runCmdBackGround, this uses ProcessBuilder in the JVM's current directory, merges
	 * stderr into stdout and does not wait. It returns null for a null or empty cmd and when start
	 * fails. Extra params follow the script as shell positional arguments: with sh -c "script" a
	 * b, a becomes $0 and b becomes $1.
	 */
	public static Process runCmdBGRedirectErr(String cmd, String [] params) {
		if(StringUtils.isNullOrEmpty(cmd)) return null;
		ArrayList<String> list = new ArrayList<>();
		list.add("/bin/sh");
		list.add("-c");
		if(existSudo()) {
			list.add(String.format("sudo %s", cmd));
		}else {
			list.add(cmd);
		}
		if(params != null && 0 < params.length) {
			for(String param: params) {
				list.add(param);
			}
		}

		Process process = null;
		try {
			ProcessBuilder pb = new ProcessBuilder(list);
			// With the streams merged, getOutputStrings also sees error lines and getErrorStrings
			// finds nothing.
			pb.redirectErrorStream(true);
			process = pb.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return process;
	}

	/**
	 * Reads stdout until the process closes it, so the call blocks until then. An IOException ends
	 * reading and returns the lines read so far. The result is an empty array, not null, when
	 * nothing was printed.
	 */
	public static String[] getOutputStrings(Process process) {
		BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));

		ArrayList<String> list = new ArrayList<String>();
		String line = null;
		try {
			while ((line = br.readLine()) != null) {
				list.add(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return list.toArray(new String[0]);
	}
	
	/**
	 * Same as getOutputStrings but reads stderr. This captures nothing for processes started with
	 * a merged error stream.
	 */
	public static String[] getErrorStrings(Process process) {
		BufferedReader br = new BufferedReader(new InputStreamReader(process.getErrorStream()));

		ArrayList<String> list = new ArrayList<String>();
		String line = null;
		try {
			while ((line = br.readLine()) != null) {
				list.add(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return list.toArray(new String[0]);
	}

	
	public static void printOutput(Process process) {
		String[] list = getOutputStrings(process);
		for (String string : list) {
			System.out.println(string);
		}
	}
	/**
	 * Creates the directory and file if needed, then appends a timestamped header and every stdout
	 * line of the process in UTF-8. Repeated calls add to the same log.
	 */
	public static void outputFile(Process process, String dirPath, String fileName) {
		File dir = new File(dirPath);
		if(!dir.exists()){
			dir.mkdirs();
		}
		File logfile = new File(dir, fileName);
		
		try {
			if(!logfile.exists()){
				logfile.createNewFile();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		PrintWriter pw = null;
		try {
			pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(logfile, true), StandardCharsets.UTF_8.name()));
			pw.println(String.format(FMT_SOTA_UPDATE_START_LOG, getDateTimeNow()));
			
			String[] list = getOutputStrings(process);
			for (String log : list) {
				pw.println(log);
			}
		} catch (FileNotFoundException | UnsupportedEncodingException e) {
			e.printStackTrace();
		} finally {
			if(pw != null) {
				pw.close();
			}
		}
	}
	
	private static String getDateTimeNow() {
		return getDateTimeNow(FMT_DATE_TIME, TIME_ZONE_JST);
	}
	
	/**
	 * A null or empty format or zone falls back to the defaults. A new SimpleDateFormat is built
	 * on each call, so no instance is shared between callers.
	 */
	private static String getDateTimeNow(String fomat, String timeZone) {
		if(StringUtils.isNullOrEmpty(fomat)) fomat = FMT_DATE_TIME;
		if(StringUtils.isNullOrEmpty(timeZone)) timeZone = TIME_ZONE_JST;
		SimpleDateFormat sdf = new SimpleDateFormat(fomat);
		sdf.setTimeZone(TimeZone.getTimeZone(timeZone));
		Calendar cal = Calendar.getInstance();
		String dateStr = sdf.format(cal.getTime());
		return  dateStr;
	}
	
	/**
	 * Returns false when /dev/sda1 is absent, when mount's stdout contains "does not exist", or
	 * when the mounted volume lacks the marker path. A false result from the marker check leaves
	 * /mnt mounted.
	 */
	public static boolean mountsda() {
		File f  = new File("/dev/sda1");
		if(!f.exists()) {
			return false;
		}
		CRobotUtil.Debug(TAG, "USB Device exist");
		String cmd = "mount -t vfat /dev/sda1 /mnt";
		Process process = runCmd(cmd);
		String[] list = getOutputStrings(process);
		for (String string : list) {
			if(string.indexOf("does not exist") >=0) {
				return false;
			}
		}
		f = new File("/mnt/galbevelUsbMem");
		if(!f.exists()) {
			
			return false;
		}
		return true;
	}
	/**
	 * Returns false only when umount's stdout mentions "device is busy". Any other outcome counts
	 * as success.
	 */
	public static boolean umountsda() {

		String cmd = "umount /mnt";
		Process process = runCmd(cmd);
		String[] list = getOutputStrings(process);
		for (String string : list) {
			if(string.indexOf("device is busy") >=0) {
				return false;
			}
		}
		
		
		
		return true;
	}
	
	/**
	 * Sends five pings and inspects the second-to-last output line, where ping prints its
	 * packet-loss summary. The leading space matters: "5 received, 0% packet loss" matches, while
	 * "20% packet loss" and "100% packet loss" do not.
	 */
	public static boolean checkInterNet() {
		String cmd = "ping www.robot-maker.example -c 5";
		Process process = runCmd(cmd);
		String[] list = getOutputStrings(process);
		
		
		if(	list.length >= 2 && 
			list[list.length - 2].indexOf(" 0% packet loss") >=0) {

			System.out.println("Internet connected");
			return true;
			
		} else {

			System.out.println("Internet not connected");
			return false;
		}
		
	}
	/**
	 * Restarts the supplicant service, then takes wlan0 down and up, printing whatever stdout the
	 * chain produces.
	 */
	public static void wifiReconnect() {
		try {
			String cmd = "systemctl restart wpa_supplicant.service ; ifconfig wlan0 down ; ifconfig wlan0 up";
			Process process = runCmd(cmd);
			ConfigUtils.printOutput(process);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Resolves the PID with getPid and hands it to killPid, which ignores a result of -1.
	 */
	public static void killProcess(Process process) {
		int PID = getPid(process);
		killPid(PID);
	}
	
	// Reads the private "pid" field of the platform Process implementation, else asks the
	// process; -1 for no process
	public static int getPid(Process process){
		int PID = -1;
		try {
			Class<?> cProcessImpl = process.getClass();
			Field fPid = cProcessImpl.getDeclaredField("pid");
			if (!fPid.isAccessible()) {
				fPid.setAccessible(true);
			}
			PID = fPid.getInt(process);
		}catch(Exception e){
			// Falls back to Process.pid() when the field is missing or inaccessible. A null
			// process makes both paths skip, so -1 is returned.
			if (process != null) PID = (int) process.pid();
		}
		return  PID;
	}
	/**
	 * Sends kill (default SIGTERM) only when CRobotUtil reports one of the two board types. On any
	 * other platform the PID is logged but not signalled.
	 */
	public static void killPid(int PID) {
		CRobotUtil.Log(TAG, "kill " + PID);
		// kill -1 would signal every process
		if (PID <= 0) return;
		if(CRobotUtil.isEdison()) {
			runCmd("kill " + PID);
		}else if(CRobotUtil.isRpi()) {
			runCmd("kill " + PID);
		}
	}
	/**
	 * Gets the installed package version from opkg (third space-separated field) or from
	 * apt-cache. For "Version: 1.2.3" the split at ':' plus space removal gives "1.2.3". The
	 * version file is then overwritten with that value and a newline.
	 */
	public static void saveVersionFile(){
		CRobotUtil.Log(TAG, "saveVersionFile");

		String ver = null;
		if(CRobotUtil.isEdison()) {
			String[] vers  = getOutputStrings(runCmd("opkg list-installed | grep vsmd | cut -d ' ' -f 3"));
			
			for (String string : vers) {
				System.out.println(string);
			}
			ver = vers[0];
			
		}else {
			String[] version  = getOutputStrings(runCmd("apt-cache show vsmd-rpi | grep Version"));
			System.out.println(version[0]);
			ver = version[0].split(":")[1].replaceAll(" ", "");
		}
		
		if(ver != null) {
			FileWriter fw;
			try {
				fw = new FileWriter("/home/galbevel/vstonemagic/version");
				fw.write(ver + "\n");
				fw.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		
		
	}


	/**
	 * Expiry date last reported by the license server, shared across calls.
	 */
	private static Date TTSLicense = null;
	/**
	 * Time until which the cached expiry is reused without a request; set to one day after each
	 * successful check.
	 */
	private static Date valid_time_TTSLicense = null;
	/**
	 * In milliseconds: 15 s to connect. The 10 s read timeout is applied only in HttpPostJson.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 10000;

	public static boolean isTTSLicense(){

		// A fetched license date is trusted for one day before asking the server again
		Date now = Calendar.getInstance().getTime();
		if( valid_time_TTSLicense != null && TTSLicense != null &&
				valid_time_TTSLicense.getTime() > now.getTime() &&
				TTSLicense.getTime() > now.getTime() ){
			return true;
		}

		// The request identifies the device by sending the hardware code as the User-Agent header.
		HttpRequest request = HttpRequest.createGet("http://tts.license-server.example/TTSServerLicense/LiecenseDate" , false);
		request.requestHeader.put("User-Agent", ConfigUtils.getHwCode());

		HttpResponse response = HttpHelper.HttpProc(request);

		if(response.responseCode != 200) return false;

		// Decoded with the platform default charset. parse reads from the start of the string, so
		// a trailing newline after the date is ignored.
		String ret = new String(response.responseBody);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			TTSLicense = sdf.parse(ret);
		} catch (ParseException e) {
			e.printStackTrace();
			return false;
		}

		// An expiry at or before now fails: for example, an expiry of 12:00:00 checked at 12:00:01
		// returns false and leaves the one-day cache unset.
		if( TTSLicense == null || TTSLicense.getTime() <= Calendar.getInstance().getTimeInMillis() ){
			return false;
		}
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, 1);
		valid_time_TTSLicense = cal.getTime();

		return true;
	}


	/**
	 * Any body containing "Error", including the literal "Error" returned by HttpGetString2,
	 * becomes null. Failures are also null.
	 */
	public static String HttpGetString(String urlstr){
		String ret = HttpGetString2(urlstr);
		if(ret != null && ret.contains("Error") ){
			return null;
		}
		else {
			return ret;
		}
	}
	/**
	 * Issues a GET without following redirects. It returns null on a URL or I/O failure or an
	 * empty body, the literal "Error" when the body contains error, Error or ERROR, and otherwise
	 * the body with every non-blank line ending in "\n".
	 */
	public static String HttpGetString2(String urlstr){
		String ret = null;
		HttpURLConnection urlconn = null;

		try {
			URL url = new URL(urlstr);
			urlconn = (HttpURLConnection) url.openConnection();
			urlconn.setRequestMethod("GET");
			urlconn.setInstanceFollowRedirects(false);
			urlconn.setConnectTimeout(CONNECT_TIMEOUT);
			urlconn.setRequestProperty("Accept-Language", "ja;q=0.7,en;q=0.3");
			urlconn.connect();
			
		
			ret = ReadAllLine(urlconn.getInputStream());
			if(ret == null) {
				CRobotUtil.Err(TAG, "[Response] null");
				return null;
			}
			if(ret != null && ret.indexOf("Error") >=0 || ret.indexOf("ERROR")>=0 || ret.indexOf("error")>=0 ){

				CRobotUtil.Err(TAG, "[Response]Error");
				return "Error";
			}

			else {
				return ret;
				
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
			return ret;
		}catch (IOException e) {
			e.printStackTrace();
			return ret;
		}finally{
			// Guarded because urlconn is still null when the URL could not be built.
			try{
				urlconn.disconnect();
			}catch(Exception e){
			}
		}
	}
	/**
	 * Joins the non-blank lines with a newline after each one, so "a\n\nb" becomes "a\nb\n".
	 * Returns null when there are no non-blank lines.
	 */
	public static String ReadAllLine(InputStream is){
		String[] rets = ReadAllLines(is);
		if(rets != null && rets.length > 0 ){
			String ret = "";
			for(int i=0;i<rets.length;i++){
				ret +=rets[i] + "\n";
			}
			return ret;
		}
		return null;
	}
	/**
	 * Drops empty lines, closes the reader and with it the stream, and uses the platform default
	 * charset. Returns null on a read error or when no non-blank line remains, never an empty
	 * array.
	 */
	public static String[] ReadAllLines(InputStream is){

		BufferedReader reader = null;
		reader = new BufferedReader(new InputStreamReader(is));
		ArrayList<String> list = new ArrayList<String>();
		try {
			String line = null;
			while((line = reader.readLine()) != null){
				if(line.length() > 0){
					list.add(line);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		try {
			reader.close();
		} catch (Exception e) {
		}

		if(list.size() <= 0){
			return null;
		}
		return list.toArray(new String[0]);
	}



	/**
	 * Same POST, with the HTTP status recorded into a throwaway holder.
	 */
	public static boolean HttpPostJson(String urlstr, String poststr  ){
		ConnectWifiQRCode.JsonResponse jr = new ConnectWifiQRCode.JsonResponse();
		return HttpPostJson( urlstr,  poststr ,	jr);
	}

	/**
	 * Sends poststr as a UTF-8 JSON body and stores the HTTP status as a string in jr. Returns
	 * true only when a non-blank response body was read. For 4xx/5xx statuses getInputStream
	 * throws IOException, so the catch records the code and returns false.
	 */
	public static boolean HttpPostJson(String urlstr, String poststr, ConnectWifiQRCode.JsonResponse jr  ){
		String ret = null;
		HttpURLConnection urlconn = null;

		BufferedReader reader = null;
		try {
			URL url = new URL(urlstr);
			urlconn = (HttpURLConnection) url.openConnection();
			urlconn.setRequestMethod("POST");
			urlconn.setInstanceFollowRedirects(false);
			urlconn.setRequestProperty("Accept-Language", "ja;q=0.7,en;q=0.3");
			urlconn.setConnectTimeout(CONNECT_TIMEOUT);
			urlconn.setReadTimeout(READ_TIMEOUT);
			urlconn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			urlconn.setDoOutput(true);
			urlconn.connect();
			PrintWriter pw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(urlconn.getOutputStream(),"UTF-8")));
			pw.write(poststr);
			// Closing the writer flushes the buffered body and ends the request body before the
			// response is read.
			pw.close();

			CRobotUtil.Debug(TAG, "[Response]");
			reader = new BufferedReader(new InputStreamReader(urlconn.getInputStream()));

			jr.setResponse(String.valueOf(urlconn.getResponseCode()));
			ret = ReadAllLine(urlconn.getInputStream());

			if(ret == null){

				CRobotUtil.Err(TAG, "[Response]Error");
				System.out.println("Error");
				return false;
			}else{

				CRobotUtil.Debug(TAG, "[Response]"+ret);
				urlconn.disconnect();

			}

		} catch (IOException e) {
			try{
				jr.setResponse(String.valueOf(urlconn.getResponseCode()));
			}catch(IOException e1){
				e1.printStackTrace();
			}
			e.printStackTrace();
			return false;
		}finally{
			try{
				reader.close();
			}catch(Exception e){
			}
			try{
				urlconn.disconnect();
			}catch(Exception e){
			}
		}
		return true;
	}
	/**
	 * Runs a local helper program with a fixed argument and returns the first line it prints. The
	 * result serves as the User-Agent in isTTSLicense and as the code query parameter in
	 * SendSvLogHttp.
	 */
	public static String getHwCode() {
		String cmd = "/home/galbevel/vstonemagic/sotalcc SOTALCC_KEY_PLACEHOLDER";
		Process process = runCmd(cmd);
		String[] list = getOutputStrings(process);
		return list[0];
	}

	
	/**
	 * Minimum number of valid rows the servo meter CSV must hold before LoadSvMeter builds JSON.
	 */
	static final int ServoNum = 32;
	
	/**
	 * Each row with at least two columns supplies an odometer value (column 0) and an integration
	 * time (column 1), kept in file order. Rows "120,45" and "80,30" give ServoOdoMeter [120,80]
	 * and ServoIntegrationTime [45,30]. It returns null when the file is absent, on I/O errors, or
	 * when fewer than ServoNum rows qualify. A non-numeric value throws NumberFormatException to
	 * the caller.
	 */
	static String LoadSvMeter(){
		
		ArrayList<Long> odo = new ArrayList<>();
		ArrayList<Long> Integ = new ArrayList<>();


		Path path = Paths.get("/home/galbevel/vstonemagic/svmeter.csv");
		
		if (!path.toFile().exists()) {
				return null;
		}

		// Polls every 100 ms, with no upper bound, until the file becomes readable.
		while (!Files.isReadable(path)) {
			CRobotUtil.wait(100);
		}

		BufferedReader rd = null;
		try {
			rd = new BufferedReader(new FileReader(path.toFile()));
			String line = null;
			while ((line = rd.readLine()) != null) {
				String[] columns = line.split(",");
				if(columns != null && columns.length >= 2) {
					long odoValue = Long.parseLong(columns[0]);
					odo.add(odoValue);
					
					long integValue = Long.parseLong(columns[1]);
					Integ.add(integValue);
					
					
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}finally {
			try {
				rd.close();
			}catch (Exception e) {
			}
		}
		
		if(odo.size() >= ServoNum && Integ.size() >= ServoNum) {
		
	
			String json ="{";
	
	
			json += Array2Json("ServoIntegrationTime", Integ.toArray(new Long[0]));
	
			json +=",";
			json += Array2Json("ServoOdoMeter", odo.toArray(new Long[0]));
	
			json += "}";
			
			return json;
		}
		else {
			return null;
		}
		
	}
	
	/**
	 * Builds a bare fragment "key":[v1,v2] with no surrounding braces, so callers must add them.
	 * Returns null for a null key, a null list or an empty list.
	 */
	public static String Array2Json(String key, Long[]list ) {
		if(key == null || list == null || list.length <= 0 ) return null;
		String json = "\"" + key + "\":[";
		for(int i=0;i<list.length;i++){
			if(i != 0) json+=",";
			json += String.valueOf(list[i]);
		}
		json += "]";
		return json;
	}
	/**
	 * Builds a bare fragment "key":{"k1":v1,...}, with entries in HashMap iteration order. Returns
	 * null for a null key, a null map or an empty map.
	 */
	public static String Map2Json(String key, HashMap<String, Long> map ) {
		
		if(key == null || map == null || map.size() <= 0) return null;
		
		String json =  "\"" + key + "\":{" ;
		
		boolean first = true;
		for(String k:map.keySet() ){
			if(!first) json += ",";
			first = false;
			Long value = map.get(k);
			json += "\""+ k + "\":" + value ;
		}
		json += "}";
		
		return json;
	}

	/**
	 * Scans the servo log. Servo lines add up, per servo, the milliseconds from an NG reading to
	 * the next OK, and I2C error lines are counted per address. Posts {"ServoErrorCnt":[32
	 * durations],"I2CErrorCnt":{...}}, leaving the I2C part out when no I2C errors were counted.
	 * Nothing is sent when the file is missing or has no non-blank lines.
	 */
	public static void SendSvLogHttp(){
		
		Long[] SvNGTimeTrip = new Long[32];
		Long[] SvNGLastTime = new Long[32];
		HashMap<String, Long> i2cErrorMap = new HashMap<String, Long>();
		
		// True once an OK has closed the current NG period, so later OK lines add nothing; an NG
		// line clears it again.
		boolean[] dataupdate = new boolean[32];
		for(int i=0;i<32;i++){
			dataupdate[i] = false;
			SvNGTimeTrip[i] = new Long(0);
			SvNGLastTime[i] = new Long(0);
		}
		String filename = "/home/galbevel/vstonemagic/svlog.txt";
		String[] lines = null;
		try {
			lines = ReadAllLines(new FileInputStream(new File(filename) ));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}

		if(lines != null && lines.length > 0){


			// Group 1 is all text before "servo(" or "i2c error(", including a trailing space;
			// parse ignores text after the matched date pattern.
			SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy");
			
			// Group 2 takes any one character followed by digits, so "servo(12)" yields "12".
			// Group 3 is the rest of the line, searched for NG or OK.
			String sv_regex = "(.*)servo\\((.[0-9]*)\\): readpos (.*)";
			Pattern sv_pattern = Pattern.compile(sv_regex);
			String i2c_regex = "(.*)i2c error\\(desc=(.[0-9]*), i2cadr=(.[0-9]*)\\)";
			Pattern i2c_pattern = Pattern.compile(i2c_regex);
			
			for (int i = 0; i < lines.length; i++) {
				Matcher sv_matcher = sv_pattern.matcher(lines[i]);
				Matcher i2c_matcher = i2c_pattern.matcher(lines[i]);
				if(sv_matcher.find()){
					String datestr = sv_matcher.group(1);
					int ServoNum = Integer.parseInt(sv_matcher.group(2));
					String Status = sv_matcher.group(3);
					Date date = null;
					try {
						date = sdf.parse(datestr);
					} catch (ParseException e) {
						e.printStackTrace();
						continue;
					}
					if(date != null){
						if(Status.indexOf("NG") >= 0 ){
							// Each NG moves the start time forward, so only the latest NG before
							// an OK counts. With NG at 1000 ms, NG at 2000 ms and OK at 4000 ms,
							// the servo gains 2000 ms.
							SvNGLastTime[ServoNum] = date.getTime();
							dataupdate[ServoNum] = false;
						}else if(Status.indexOf("OK") >= 0 && !dataupdate[ServoNum] ){
							if(SvNGLastTime[ServoNum] > 0)
								SvNGTimeTrip[ServoNum] += date.getTime() - SvNGLastTime[ServoNum];
							SvNGLastTime[ServoNum] = (long) 0;
							dataupdate[ServoNum] = true;
						}
					}				
				}
				else if(i2c_matcher.find()){
					String datestr = i2c_matcher.group(1);
					String memadr = i2c_matcher.group(2);
					String i2cadr = i2c_matcher.group(3);
					
					// Prefixing gives map keys such as "I2C" followed by the address. The desc
					// value is required to match but is not counted separately.
					i2cadr = "I2C" + i2cadr;
					Date date = null;
					try {
						date = sdf.parse(datestr);
					} catch (ParseException e) {
						e.printStackTrace();
						continue;
					}
					
					if(date !=null && memadr != null && i2cadr != null){
						
						Long cnt = i2cErrorMap.get(i2cadr);
						
						// The first error for an address stores 1, and each later one adds 1.
						if(cnt == null) cnt = (long)1;
						else cnt += 1;
						
						i2cErrorMap.put(i2cadr, cnt);
					}
				}
			}
		

			// Servos still in NG state are counted up to now
			for (int i = 0; i < SvNGLastTime.length; i++) {
				if(!dataupdate[i] && SvNGLastTime[i] > 0){
					SvNGTimeTrip[i] += Calendar.getInstance().getTimeInMillis() - SvNGLastTime[i];
				}
			}
			String json = "{";
			json += Array2Json("ServoErrorCnt", SvNGTimeTrip);
			String i2cJson = Map2Json("I2CErrorCnt", i2cErrorMap);
			if(i2cJson != null) {
				json +=",";
				json += i2cJson;
			}
			json += "}";



			// The hardware code goes in the query string, and the POST result is not checked.
			String oddurl = "http://robot-service.example/serialcode/sotasverror.php?code=" + getHwCode();
			CRobotUtil.Debug(TAG, json);
			HttpPostJson(oddurl, json);
		}
		
	}
	
	/**
	 * Enables debug output for this tag and runs a single servo log upload.
	 */
	public static void main(String[] args) {
		
		CRobotUtil.setDebugOut(TAG, true);


		SendSvLogHttp();


	}
	/**
	 * Runs the sound configuration script, waits for it, and prints its stdout.
	 */
	public static void setAudioConf(){
		printOutput(runCmd("/home/galbevel/vstonemagic/volume/soundconf.sh") );
	}
}
