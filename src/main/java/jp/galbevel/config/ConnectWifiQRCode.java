/*
 * Reads a QR code through the robot's camera, parses a payload of the form
 * "COMMAND:key:value;key:value;...", and carries it out: joining a Wi-Fi network through a shell
 * script, registering the owner or a friend with a web API, or switching between static and
 * dynamic IP settings. proc connects robot memory, initializes the motion and hands off to QRProc.
 * QRProc polls camera frames until a known command is decoded, closes the camera, then dispatches
 * on that command. connectWifi and the registration branch both rely on validateConnect, which
 * blinks the LEDs from a background thread while checking the access point, the IP address and a
 * gateway ping in turn. Every outcome is announced by playing a wave file, and QRProc returns the
 * command string on success and null otherwise.
 */
package jp.galbevel.config;

import com.google.gson.Gson;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.galbevel.RobotLib.CPlayWave;
import jp.galbevel.RobotLib.CRobotMem;
import jp.galbevel.RobotLib.CRobotMotion;
import jp.galbevel.RobotLib.CRobotPose;
import jp.galbevel.RobotLib.CRobotUtil;
import jp.galbevel.RobotLib.CSotaMotion;
import jp.galbevel.camera.CameraCapture;
import jp.galbevel.tool.ConfigUtils;
import jp.galbevel.tool.SotaSettings;
import jp.galbevel.tool.SotaStaticIP;
import jp.galbevel.util.StringUtils;

/**
 * Every helper is static, so QRProc can run against any CRobotMotion without an instance; proc
 * only adds the memory connection and robot initialization in front of it.
 */
public class ConnectWifiQRCode extends SotaConfigBase {
	final static String TAG = "ConnectWifiQRCode";

	public ConnectWifiQRCode(SotaConfigExecListener listener) {
		super(listener);
	}

	/**
	 * Standalone entry point: builds the config with a null listener and calls exec, which comes
	 * from SotaConfigBase.
	 */
	public static void main(String[] args) {

		ConnectWifiQRCode qr = new ConnectWifiQRCode(null);
		qr.exec();
	}

	/**
	 * Mutable holder handed to ConfigUtils.HttpPostJson; postUserConfig then reads getResponse and
	 * compares the text with status strings such as "200" and "492".
	 */
	public static class JsonResponse {
		String mResponse = "";

		public void setResponse(String response) {
			mResponse = response;
		}

		public String getResponse() {
			return mResponse;
		}
	}

	/**
	 * Body for USER_REG: ownerid is parsed from the QR "I" field, serialcode is this robot's own
	 * serial and nickname is the QR "N" field.
	 */
	public static class OwnerParam {
		public int ownerid;
		public String serialcode;
		public String nickname;

	}

	/**
	 * Body for FRIEND_REG: friendserialcode comes from the QR "C" field, while serialcode and
	 * hardwarecode describe this robot; friendname is always sent empty.
	 */
	public static class FriendParam {
		public String serialcode;
		public String friendserialcode;
		public String hardwarecode;
		public String friendname;

	}

	/**
	 * Outer request envelope: jsondata carries the inner owner or friend object already encoded by
	 * Gson, so the server receives it as a JSON string nested inside this object, not as a nested
	 * object.
	 */
	public static class RequestParam {
		public String command;
		public String jsondata;

	}

	/**
	 * Returns false without scanning when the memory connection fails; InitRobot_Sota runs before
	 * QRProc so its LED poses can play. The result is true only when QRProc returns a command,
	 * which happens only when the chosen action succeeded.
	 */
	@Override
	public boolean proc() {

		CRobotMem mem = new CRobotMem();
		CSotaMotion motion = new CSotaMotion(mem);
		
		if (!mem.Connect()) {
			return false;
		}
		/* -- init-- */
		motion.InitRobot_Sota();

		String ret = QRProc(motion);
		if (ret != null)
			return true;

		return false;
	}

	/**
	 * Same as the two-argument form with a null request task.
	 */
	public static String QRProc(CRobotMotion motion) {
		return QRProc(motion, null);
	}

	/**
	 * Payload parsing example: "WIFI:S:home;T:WPA;P:abc;;" gives command "WIFI", then after
	 * removing "WIFI:" and splitting on ';' the pairs S=home, T=WPA, P=abc fill ssid, type and
	 * pass; empty pieces are skipped because they split into fewer than two parts.
	 */
	public static String QRProc(CRobotMotion motion , String requestTask) {

		CRobotUtil.setDebugOut("ConnectWifiQRCode", false);
		
		CameraCapture cap = null;
		
		String command = "";
		String ssid="";
		String pass="";
		String type="";
		String id="";
		String nickname="";
		String serialcode="";
		String ip_address = "";
		String subnet_mask = "";
		String ip_broadcast ="";
		String gateway="";
		
		CRobotPose pose = new CRobotPose();

		cap = new CameraCapture(1,3);

		Result result = null;
		
		CRobotUtil.wait(3000);
		try {
			try {
				// On an open failure the error sound plays after a 6.5 s pause and null is
				// returned; the finally block below still closes the capture.
				cap.openDevice("/dev/video0");
				CRobotUtil.wait(1000);
			} catch (IOException e1) {
				e1.printStackTrace();
				CRobotUtil.wait(6500);
				CPlayWave.PlayWave_wait("/home/robot/robotmagic/menu/camera_error.wav");
				CRobotUtil.PutErrorLogFile(e1);

				return null;
			}

			try {
				// A first frame is taken before polling starts; failing here ends the scan in the
				// same way as failing to open the device.
				cap.snap();
				CRobotUtil.wait(1000);
			} catch (IOException e1) {
				e1.printStackTrace();
				CRobotUtil.wait(6500);
				CPlayWave.PlayWave_wait("/home/robot/robotmagic/menu/camera_error.wav");
				CRobotUtil.PutErrorLogFile(e1);

				return null;
			}

			// Up to 200 attempts, each with a 100 ms wait plus an LED play and a decode, so a scan
			// with no readable code waits at least 20 s. The label lets the switch cases leave the
			// whole loop, not just the switch.
			l1: for (int i=0;i<200;i++) {
				CRobotUtil.wait(100);

				// 青点灯
				pose.setLED_Sota(Color.BLUE, Color.BLUE, 0, Color.GREEN);
				motion.play(pose, 50);
				
				BinaryBitmap bitmap = null;
				// A capture error only skips this attempt: bitmap stays null, no decode runs, and
				// the loop goes on to the next frame.
				try {
					cap.snap();
					BufferedImage image = cap.RawtoBufferedImage();
					LuminanceSource source = new BufferedImageLuminanceSource(
							image);
					bitmap = new BinaryBitmap(new HybridBinarizer(source));

				} catch (IOException e) {
					e.printStackTrace();
					e.printStackTrace();
					CPlayWave.PlayWave_wait("/home/robot/robotmagic/menu/camera_error.wav");
					CRobotUtil.PutErrorLogFile(e);

				}

			if (bitmap != null) {
				try {
					Reader reader = new MultiFormatReader();

					// decode throws NotFoundException when the frame holds no code; that is caught
					// below, so result keeps whatever an earlier attempt stored.
					result = reader.decode(bitmap);

					String text = result.getText();
					
					// A payload with no colon makes indexOf return -1 and substring throw
					// StringIndexOutOfBoundsException, which is caught below as an unreadable
					// code.
					command = text.substring(0, text.indexOf(":"));
					
					// Once the "COMMAND:" prefix is gone, each ';'-separated piece of res is
					// expected to be a single "key:value" pair.
					text = text.replaceAll(command + ":", "");
					String[] res = text.split(";");

					if(command == null){
						return null;
					}
					
					switch (command) {
					case "WIFI":
						// WIFI is the only command that turns the LEDs off and plays the success
						// sound while still scanning; the connection itself starts after the
						// camera is closed.
						CRobotUtil.Debug(TAG,"WIFI");
						for (String string : res) {
							// only the first colon ends the field name: an SSID or password may hold more
							String[] s = string.split(":", 2);

							if (2 <= s.length) {
								switch (s[0]) {
								case "S":
									ssid = s[1];
									
									break;
								case "P":
									pass = s[1];
									
									break;
								case "T":
									type = s[1];
									
									break;
								default:
									break;
								}
							}
						}
						// 消灯
						pose.setLED_Sota(Color.BLACK, Color.BLACK, 0, Color.BLACK);
						motion.play(pose, 50);
						CPlayWave.PlayWave_wait("/home/robot/robotmagic/wps/qrok.wav");
						
						break l1;
					case "USER_REG":
						// id
						// nickname
						CRobotUtil.Debug(TAG,"USER_REG"); 
						for (String string : res) {
							String[] s = string.split(":", 2);

							if (2 <= s.length) {
								switch (s[0]) {
								case "I":
									id = s[1];
									break;
								case "N":
									nickname = s[1];
									break;
								default:
									break;
								}
							}
						}
					
						break l1;
					case "FRIEND_REG":
						// C carries the friend's serial code; any other key is ignored.
						CRobotUtil.Debug(TAG,"FRIEND_REG");

						for (String string : res) {
							String[] s = string.split(":");

							if (2 <= s.length) {
								switch (s[0]) {
								case "C":
									serialcode = s[1];
									break;
								default:
									break;
								}
							}

						}
						
						break l1;
					case "STATIC_IP":
						// The four keys I, M, B and G fill the address, mask, broadcast and
						// gateway; the values are stored as read, with no format check here.
						CRobotUtil.Debug(TAG,"STATIC_IP");

						for (String string : res) {
							String[] s = string.split(":");
							CRobotUtil.Debug(TAG,string);
							CRobotUtil.Debug(TAG, Integer.toString(s.length));
							
							if (2 <= s.length) {
								switch (s[0]) {
								case "I":
									ip_address = s[1];
									CRobotUtil.Debug(TAG,ip_address);
									break;
								case "M":
									subnet_mask = s[1];
									CRobotUtil.Debug(TAG,subnet_mask);
									break;
								case "B":
									ip_broadcast = s[1];
									CRobotUtil.Debug(TAG,ip_broadcast);
									break;
								case "G":
									gateway = s[1];
									CRobotUtil.Debug(TAG,gateway);
									break;
								default:
									break;
								}

							}

						}
						
						break l1;
					// DYNAMIC_IP needs no fields, so the payload after the prefix is not read.
					case "DYNAMIC_IP":
						CRobotUtil.Debug(TAG,"DYNAMIC_IP");
						break l1;
					// An unknown command keeps scanning, but result is already non-null, so if the
					// attempts run out the final switch returns null without playing the failure
					// sound.
					default:
						break;
					}
				} catch (NotFoundException e) {
					e.printStackTrace();
				} catch (ChecksumException e) {
					e.printStackTrace();
				} catch (FormatException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				} catch (StringIndexOutOfBoundsException e) {
					// QRコードに「コマンド:」の形式がない
					e.printStackTrace();
				}
				// 消灯
				pose.setLED_Sota(Color.BLACK, Color.BLACK, 0, Color.BLACK);
				motion.play(pose, 50);
			}
		
		}
		}finally {
			// Runs on every exit from the scan, including the early returns after open or snap
			// errors, so the device is always released before any network work starts.
			cap.close();
		}

		// result is null only when no frame decoded within all attempts; the LEDs go back to blue
		// and the failure sound plays.
		if(result == null){
			pose.setLED_Sota(Color.BLUE, Color.BLUE, 0, Color.GREEN);
			motion.play(pose, 50);
			CPlayWave.PlayWave_wait("/home/robot/robotmagic/wps/qrng.wav");
			return null;
		}
		
		if(command == null){
			return null;
		}
		
		switch (command) {
        case "WIFI":
        	if(connectWifi(ssid,pass,type,motion)){
        		return command;
        }
            break;
        // Both registrations need a working network first; success requires postUserConfig to
        // return non-null, which happens on "200", or on "492" for USER_REG.
        case "USER_REG":
        case "FRIEND_REG":
    		if(validateConnect(pose,motion)){
        		if(postUserConfig(command,id,nickname,serialcode) != null){
        		    return command;
        			}
    		}else{
    			CPlayWave.PlayWave_wait("/home/robot/robotmagic/ipvoice/ip_not_connected.wav");
    		}

            // Reached on every registration failure, including a network check that failed.
            pose.setLED_Sota(Color.BLACK, Color.BLACK, 0, Color.GREEN);
            motion.play(pose, 50);
            break;
        case "STATIC_IP":
        	if(staticIPSetting(ip_address,subnet_mask,ip_broadcast,gateway)){
        		return command;
        	}
        	break;
        // Always reported as success, since dynamicIPSetting gives back no result.
        case "DYNAMIC_IP":
        	dynamicIPSetting();
			return command;
		default:
			break;
		}
		
		return null;
	}

	/**
	 * States of validateConnect, passed through strictly in this order: access point, then IP
	 * address, then gateway ping.
	 */
	private class Mode{
		final static int EXIST_AP = 0;
		final static int EXIST_IP = 1;
		final static int PING_DW = 2;
	}
		
	/**
	 * Runs wlan.sh with the network name, password and type, adding sudo when the vsmd_edison
	 * marker file is missing. Each value is passed as one argument in the form space, quote,
	 * value, quote; ProcessBuilder hands it to the script as it is, without any shell processing.
	 */
	private static boolean connectWifi(String ssid, String pass, String type , CRobotMotion motion){
		System.out.println("ssid  "+ ssid + " type "+ type);
		
		CRobotPose pose = new CRobotPose();
		
		boolean validateConnect = false;

		// 青点灯
		pose.setLED_Sota(Color.BLUE, Color.BLUE, 0, Color.GREEN);
		motion.play(pose, 3000);
		
		// Edisonにはvsmd_edisonが存在するので区別する
		File file = new File("/home/robot/robotmagic/vsmd_edison");
		
		ProcessBuilder pb;
		if(file.exists()){
			// Edison
			pb = new ProcessBuilder("/home/robot/robotmagic/wps/wlan.sh", " \"" + ssid + "\"", " \"" + pass + "\"", " \"" + type + "\"");

		}else{
			//raspi
			pb = new ProcessBuilder("sudo", "/home/robot/robotmagic/wps/wlan.sh", " \"" + ssid + "\"", " \"" + pass + "\"", " \"" + type + "\"");
		}
		
		
		try {
			// プロセスを起動する
			Process process = pb.start();
			process.waitFor();
			InputStream is = process.getInputStream();
			printInputStream(is);
			InputStream es = process.getErrorStream();
			printInputStream(es);
			// プロセス処理が終了するまで待つ
			process.waitFor();
		} catch (Exception e) {
			CPlayWave.PlayWave_wait("/home/robot/robotmagic/wps/connect_error.wav");
			e.printStackTrace();
		}
		 	
		// Debug
		CRobotUtil.Debug(TAG,"env");
		ConfigUtils.printOutput(ConfigUtils.runCmd("env"));
		CRobotUtil.Debug(TAG,"LANG=en_GB.UTF-8 && ifconfig");
		// Success is decided by the live connection checks, not by the script's exit status.
		validateConnect = validateConnect(pose, motion);
		CRobotUtil.Debug(TAG,"wifi validateConnect:" + String.valueOf(validateConnect));


		// On Edison a static IP is applied next and the connection is checked again; the new check
		// replaces the first result only when setStaticIp returns true.
		if (CRobotUtil.isEdison()) {
			{
				// staticIP作成
				SotaStaticIP staticIp = new SotaStaticIP();
				if (staticIp.setStaticIp()) {
					 validateConnect = validateConnect(pose, motion);
					 CRobotUtil.Debug(TAG,"staticip validateConnect:" + String.valueOf(validateConnect));
				}
			}
		}

		pose.setLED_Sota(Color.BLACK, Color.BLACK, 0, Color.GREEN);
		motion.play(pose, 50);
		
		if(validateConnect){
			CPlayWave.PlayWave_wait("/home/robot/robotmagic/wps/connected.wav");
		}else{
			CPlayWave.PlayWave_wait("/home/robot/robotmagic/wps/connect_error.wav");
		}
		return validateConnect;
	}
	
	/**
	 * Blinks the LEDs on a separate thread while stepping through Mode. Each of the 80 passes
	 * tries the current step once and then waits 300 ms, moving on one step per success, so
	 * success needs at least three passes: for example an access point on pass 0, an address on
	 * pass 1 and a good ping on pass 2 give true. If the ping never passes, the result is false
	 * after at least 24 s of waits.
	 */
	private static boolean validateConnect(final CRobotPose pose , final CRobotMotion motion){
		// 青く明滅
		final AtomicBoolean stoped = new AtomicBoolean(false);
		Thread th = new Thread (new Runnable() {
			@Override
		    public void run() {
				// The listed LED handles stay locked while the blinking runs and are unlocked once
				// the loop ends, even after an exception.
				Byte[] lockLedIds = {0x0,0x1,0x2,0x8,0x9,0xA,0xB,0xC,0xD};
				motion.LockLEDHandle(lockLedIds);
				try {
					while(!stoped.get()){
					// 消灯
					pose.setLED_Sota(Color.BLACK, Color.BLACK, 0, Color.BLACK);
					motion.play(pose, 100);
					CRobotUtil.wait(100);
					// 青点灯
					pose.setLED_Sota(Color.BLUE, Color.BLUE, 0, Color.GREEN);
					motion.play(pose, 300);
					CRobotUtil.wait(500);
				}
				}catch(Exception ex){
					ex.printStackTrace();
				}
				
				// close
				motion.UnLockLEDHandle(lockLedIds);
			}
		});
		th.start();
		
		int mode = Mode.EXIST_AP;
		boolean valid = false;

		for (int j = 0; j < 80; j++) {
			if (mode == Mode.EXIST_AP) {
				if (existAccessPoint()) {
					mode = Mode.EXIST_IP;
				}
			} else if (mode == Mode.EXIST_IP) {
				SotaIPAddress.IPconfig ip = SotaIPAddress.getIPaddress();
				if (ip != null && ip.IP != null) {
					mode = Mode.PING_DW;
				}
			} else if (mode == Mode.PING_DW) {
				if (pingDefaultGateway()) {
					valid = true;
					break;
				}
			}
			CRobotUtil.wait(300);
		}
		CRobotUtil.Debug(TAG,"validateConnect mode:" +  String.valueOf(mode));
		CRobotUtil.Debug(TAG,"validateConnect valid:" +  String.valueOf(valid));
		
		// Stops the blinker and then waits for it: up to 30000 polls of 100 ms, about 3000 s,
		// before giving up with a "time out" log.
		stoped.set(true);

		// thread終了待ち
		int cnt = 30000;
		while (th.isAlive()) {
            try {
				CRobotUtil.wait(100);
				if (--cnt <= 0) {
					CRobotUtil.Debug(TAG, "time out");
					break;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		return valid;
	}
		
	/**
	 * Returns true unless some output line contains "Not-Associated"; an empty output or an
	 * exception while reading also leaves true. Both platform branches run the same command.
	 */
	private static boolean existAccessPoint(){
		boolean existAp = true;

		Process process;
		File file = new File("/home/robot/robotmagic/vsmd_edison");
		if(file.exists()){
			//Edison
			CRobotUtil.Debug(TAG,"Edison");
			process = ConfigUtils.runCmd("iwconfig 2>&1 | grep \"Access Point\"");
		}else{
			//rpi
			CRobotUtil.Debug(TAG,"Rpi");
			process = ConfigUtils.runCmd("iwconfig 2>&1 | grep \"Access Point\"");
		}
		String inetstr = "Not-Associated";

		try {
			String[] list = ConfigUtils.getOutputStrings(process);
			for (int i = 0; i < list.length; i++) {
				CRobotUtil.Debug(TAG,list[i]);
				if (list[i].contains(inetstr)) {
					existAp = false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return existAp;
	}
	
	// 疎通確認	
	private static boolean pingDefaultGateway(){
		boolean ok = false;
		try {
			Process process = ConfigUtils.runCmd("route -v 2>&1 | grep default");

			String[] list = ConfigUtils.getOutputStrings(process);
			if (list == null || list.length <= 0) {
				CRobotUtil.Log(TAG, "DefaultGateway not exist");
				return ok;
			}

			String ipAddress = null;
			for (String s : list) {
				if (StringUtils.isNullOrEmpty(s) || StringUtils.isNullOrEmpty(s.trim()))
					continue;

				String[] ary = s.split(" ");

				ipAddress = null;
				for (int i = 0; i < ary.length; i++) {
					if (!StringUtils.isNullOrEmpty(ary[i]) && ary[i].contains(".")) {
						ipAddress = ary[i];
						break;
					}
				}
				if (StringUtils.isNullOrEmpty(ipAddress))
					break;
			}
			if (StringUtils.isNullOrEmpty(ipAddress)) {
				CRobotUtil.Log(TAG, "DefaultGateway ip not exist");
				return ok;
			}

			String cmd = String.format("ping %s -c 5 -w 10 | grep 'packets received'", ipAddress);
			Process pingProc = ConfigUtils.runCmd(cmd);
			String[] pingList = ConfigUtils.getOutputStrings(pingProc);
			if (pingList == null || pingList.length <= 0) {
				CRobotUtil.Log(TAG, "DefaultGateway fail failed");
				return ok;
			}

			for (String pingStr : pingList) {
				if (!StringUtils.isNullOrEmpty(pingStr) && !StringUtils.isNullOrEmpty(pingStr.trim())) {
					// The leading space is needed: "100% packet loss" contains "0% packet loss"
					// but not " 0% packet loss", so only a full zero loss counts.
					if (pingStr.indexOf(" 0% packet loss") >= 0) {
						CRobotUtil.Log(TAG, "DefaultGateway ok");
						ok = true;
						break;
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return ok;
	}
	
	
	/**
	 * Builds the nested JSON body, posts it, and maps the response text to a sound. It returns the
	 * response only for "200", or for "492" on USER_REG, which counts as already registered; every
	 * other code returns null. A non-numeric id plays the error sound and returns before any
	 * request is sent.
	 */
	private static String postUserConfig(String command,String id,String nickname,String serialcode){
		Gson gson = new Gson();
		RequestParam requestParam = new RequestParam();
		OwnerParam ownerParam = new OwnerParam();
		FriendParam friendParam = new FriendParam();
		JsonResponse jsonResponse = new JsonResponse();
		
		String url = "http://api.service.example/api/SotaWebData/Update";
		requestParam.command = command;

		if(command.equals("USER_REG")){
			CPlayWave.PlayWave_wait("/home/robot/robotmagic/wps/user_reg.wav");

			try {
				ownerParam.ownerid = Integer.parseInt(id);
			} catch (NumberFormatException e) {
				CPlayWave.PlayWave_wait("/home/robot/robotmagic/wps/reg_error.wav");
				return null;
			}
			ownerParam.serialcode = CRobotUtil.getSerialCode();
			ownerParam.nickname =  nickname;
			requestParam.jsondata = gson.toJson(ownerParam);
			
		}else if(command.equals("FRIEND_REG")){
			CPlayWave.PlayWave_wait("/home/robot/robotmagic/wps/friend_reg.wav");

			friendParam.serialcode = CRobotUtil.getSerialCode();
			friendParam.friendserialcode = serialcode;
			friendParam.hardwarecode = ConfigUtils.getHwCode();
			friendParam.friendname = "";
			requestParam.jsondata = gson.toJson(friendParam);
		}
		
		String postStr = gson.toJson(requestParam);
		
		// HTTPリクエスト
		jsonResponse.setResponse("test");
		CRobotUtil.Debug(TAG, "url " + url);
		CRobotUtil.Debug(TAG, "postStr " + postStr);
		ConfigUtils.HttpPostJson(url, postStr, jsonResponse);
		
		String response = jsonResponse.getResponse();
		CRobotUtil.Debug(TAG, "response " + response);
		if(response == null){
			CRobotUtil.Debug(TAG,"???:error");
			CPlayWave.PlayWave_wait("/home/robot/robotmagic/wps/reg_error.wav");
			return null;
		}else if(response.equals("200")){
			CRobotUtil.Debug(TAG,"200:ok");
			CPlayWave.PlayWave_wait("/home/robot/robotmagic/wps/reg_ok.wav");
			return response;
		}else if(response.equals("480")){
			CRobotUtil.Debug(TAG,"480:command not found");
			CPlayWave.PlayWave_wait("/home/robot/robotmagic/wps/reg_error.wav");
			return null;
		}else if(response.equals("481")){
			CRobotUtil.Debug(TAG,"481:deta not found");
			CPlayWave.PlayWave_wait("/home/robot/robotmagic/wps/reg_error.wav");
			return null;
		}else if(response.equals("490")){
			CRobotUtil.Debug(TAG,"490:command not exist");
			CPlayWave.PlayWave_wait("/home/robot/robotmagic/wps/reg_error.wav");
			return null;
		}else if(response.equals("491")){
			CRobotUtil.Debug(TAG,"491:incorrect serial code");
			CPlayWave.PlayWave_wait("/home/robot/robotmagic/wps/reg_error.wav");
			return null;
		}else if(response.equals("492")){
			// The same "492" code means success for an owner registration but failure for a friend
			// registration.
			if(command.equals("USER_REG")){
				CRobotUtil.Debug(TAG,"492:already registered");
				CPlayWave.PlayWave_wait("/home/robot/robotmagic/wps/reg_already.wav");
				return response;
			}else if (command.equals("FRIEND_REG")){
				CRobotUtil.Debug(TAG,"492:incorrect friend serial code");
				CPlayWave.PlayWave_wait("/home/robot/robotmagic/wps/reg_error.wav");
				return null;
			}else{
				return null;
			}

		}else if(response.equals("493")){
			CRobotUtil.Debug(TAG,"493:already registered id");
			CPlayWave.PlayWave_wait("/home/robot/robotmagic/wps/reg_already_id.wav");
			return null;
		}else if(response.equals("500")){
			CRobotUtil.Debug(TAG,"500:server error");
			CPlayWave.PlayWave_wait("/home/robot/robotmagic/wps/reg_error.wav");
			return null;
		}

		return null;
	}

	/**
	 * Only runs on Edison; other platforms return false at once. The settings are reloaded first
	 * so fields not set here keep their stored values, the four values are written as given, flush
	 * saves them, and setStaticIp applies them. Its result picks the sound and is returned.
	 */
	public static boolean staticIPSetting(String ip,String mask,String broadcast,String gateway){
		CRobotUtil.Debug(TAG,"staticIPSetting aaa");

		if (!CRobotUtil.isEdison()) {
				//エジソン以外は処理を抜ける
				CRobotUtil.Debug(TAG,"RasPi!");
				return false;
			}
		SotaSettings staticIpSettings = SotaSettings.getInstance();
		staticIpSettings.reload();
		staticIpSettings.getSotaSettings().enableStaticIP = true;
		// IP設定更新
		staticIpSettings.getSotaSettings().staticIP.ipAddress = ip;
		staticIpSettings.getSotaSettings().staticIP.subnetMask = mask;
		staticIpSettings.getSotaSettings().staticIP.broadcast = broadcast;
		staticIpSettings.getSotaSettings().staticIP.defaultGateway = gateway;
		// 設定を保存
		staticIpSettings.flush();

		
		// staticIP作成
		SotaStaticIP staticIp = new SotaStaticIP();
		boolean res = staticIp.setStaticIp();
		if(res){
			CPlayWave.PlayWave_wait("/home/robot/robotmagic/wps/qr_static_ip.wav");
		}else{
			CPlayWave.PlayWave_wait("/home/robot/robotmagic/wps/connect_error.wav");
		}
		return res;
		
		}
	
	/**
	 * Clears the static IP flag, saves the settings and restarts wpa_supplicant; the command's
	 * outcome is not checked, and the confirmation sound always plays.
	 */
	public static void dynamicIPSetting(){
		
		SotaSettings staticIpSettings = SotaSettings.getInstance();
		staticIpSettings.reload();
		staticIpSettings.getSotaSettings().enableStaticIP = false;
		// 設定を保存
		staticIpSettings.flush();
	
		ConfigUtils.runCmd("systemctl restart wpa_supplicant");
		CPlayWave.PlayWave_wait("/home/robot/robotmagic/wps/qr_dynamic_ip.wav");
		
}
	
	static String pattern = "^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$";
	public static boolean checkIP(String str) {
		return str.matches(pattern);
	}
	
	
	/**
	 * Reads lines until end of stream and closes the reader in finally, which also closes the
	 * wrapped stream, even when reading fails.
	 */
	public static ArrayList<String> printInputStream(InputStream is) throws IOException {
		ArrayList<String> list = new ArrayList<>();
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		try {
			for (;;) {
				String line = br.readLine();
				if (line == null) break;
				list.add(line);
			}
		} finally {
			br.close();
		}
		return list;
	}
}
