/*
 * Registers this robot's hardware code with a remote serial service and uploads a locally
 * generated license string, then plays a sound to report the result. main drives addRobotHttp and
 * putPuxCode. The other public methods fetch a 12-digit serial code or a hex-encoded binary and
 * write it to a fixed path on the device. Every request URL is a fixed endpoint prefix with
 * ConfigUtils.getHwCode() appended, and the same hardware code is the AES key for the two
 * cipher-stream helpers.
 */
package jp.galbevel.tool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

import jp.galbevel.RobotLib.CPlayWave;
import jp.galbevel.RobotLib.CRobotUtil;

public class SerialCodeDownLoad {
	static final String TAG="SerialCodeDownLoad";
	/**
	 * Each prefix ends in "code=" so the hardware code can be appended directly as the query
	 * value.
	 */
	private static final String putserialurl ="http://serial.maker.example/serialcode/sotaaddrobot.php?code=";
	private static final String getserialurl="http://serial.maker.example/serialcode/sotagetserial.php?code=";
	
	private static final String putpuxurl ="http://serial.maker.example/serialcode/sotaaddpuxlicense.php?code=";
	private static final String getpuxurl ="http://serial.maker.example/serialcode/sotagetpuxlicense.php?code=";

	/**
	 * A null result from addRobotHttp plays the error sound, and a result containing "Error" plays
	 * the ok sound. Any other result repeats both calls and chooses the sound from the second
	 * putPuxCode result alone.
	 */
	public static void main(String[] args) throws MalformedURLException, ProtocolException, IOException {
		SerialCodeDownLoad dl =new SerialCodeDownLoad();
		String httpresult=null;
		boolean b_pux=false;
		try{
			httpresult=dl.addRobotHttp();
			b_pux=dl.putPuxCode();
		}catch(Exception e){
			e.printStackTrace();
		}
		if(httpresult ==null){
			CRobotUtil.Log(TAG, "Error");
			CPlayWave.PlayWave_wait("sound/serial_error.wav");
		}else if(httpresult.contains("Error")){
			CRobotUtil.Log(TAG, "OK");
			CPlayWave.PlayWave_wait("sound/serial_ok.wav");
		}else{
			try{
				httpresult=dl.addRobotHttp();
				b_pux=dl.putPuxCode();
			}catch(Exception e){
				e.printStackTrace();
			}
			
			
			if(b_pux){
				CPlayWave.PlayWave_wait("sound/serial_ok.wav");	
			}else{
				CPlayWave.PlayWave_wait("sound/serial_error.wav");
			}
			
			
		}
		
	}
	
	/**
	 * Returns the raw body from HttpGetString2, or null if building the URL or the request throws;
	 * the exception is printed and not rethrown.
	 */
	public String addRobotHttp(){
		
		String result =null;
		try {
			
			String urlstr = putserialurl+ConfigUtils.getHwCode();
			result = ConfigUtils.HttpGetString2(urlstr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("result : "+result);
		return result;
	}
	public boolean getSerialCodeHttp(){
		String urlstr = getserialurl+ConfigUtils.getHwCode();
		String result = ConfigUtils.HttpGetString(urlstr);
		System.out.println("result : "+result);
		return checkSerialCodeAndWrite(result);
		
	}
	/**
	 * Accepts a code only if, after CR, LF and spaces are removed, it has exactly 12 characters
	 * and its last two, read as a number, equal the sum of the first ten digits modulo 100.
	 * Example: "123456789045" sums to 45 and ends in "45", so it is written to lcc.conf with a
	 * trailing newline and true is returned. A non-digit character makes Integer.valueOf throw
	 * NumberFormatException, which is not caught here.
	 */
	boolean checkSerialCodeAndWrite(String code){
		if(code==null){
			return false;
		}
		code =code.replaceAll("\r", "");
		code =code.replaceAll("\n", "");
		code =code.replaceAll(" ", "");
		if(code.length()==12){
			int sum =0;
			for(int i =0 ; i < 10 ; i++){
				sum = sum + Integer.valueOf(code.substring(i,i+1));
			}
			sum = sum % 100;
			System.out.println("sum:" + sum);
			System.out.println("line.substring(10, 12):"+ code.substring(10, 12));
			if( sum == Integer.valueOf(code.substring(10,12))){
				//OK
				File file =new File("/home/robot/robotmagic/update/lcc.conf");
				
				FileWriter fw = null;
				try{
					fw =new FileWriter(file);
					fw.write(code+"\n");
					fw.close();
				}catch(IOException e){
					e.printStackTrace();
					return false;
				}finally{
					try{
						fw.close();
					}catch(Exception e){}
				}
				System.out.println(code);
				return true;
			}
		}else{
			System.out.println("over length");	
		}
		return false;
	}
	
	
	/**
	 * Strips CR and LF, decodes the body as hex and writes the bytes over pux_v.bin.
	 * parseHexBinary throws IllegalArgumentException on odd length or non-hex characters, and that
	 * propagates to the caller. Returns false only for a null response or an IOException while
	 * writing.
	 */
	public boolean getPuxCodeHttp(){
		String urlstr = getpuxurl+ConfigUtils.getHwCode();
		String result = ConfigUtils.HttpGetString(urlstr);
		if(result==null){
			return false;
		}else if(result!=null){
			result =result.replaceAll("\r", "");
			result =result.replaceAll("\n", "");
			
			CRobotUtil.Debug(TAG, "length :" + result.length());
			
			byte[] data =DatatypeConverter.parseHexBinary(result);
			FileOutputStream output  =null;
            try {
                output = new FileOutputStream("/home/robot/pux_faceu/bin/ROMfiles/pux_v.bin");
                output.write(data, 0, data.length);
                output.flush();
                output.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }finally{
                try{
                    output.close();
                }catch(Exception e){}
            }
			
			
		}

		
		
		
		return true;
		
	}
	/**
	 * Sends the hardware code plus the string from getPuxCode as the pux parameter, and returns
	 * true only when the response contains "OK" anywhere.
	 */
	public boolean putPuxCode(){
		String putPux = putpuxurl+ConfigUtils.getHwCode();
		String pux =getPuxCode();
		putPux =putPux +"&pux="+pux;
		String result =ConfigUtils.HttpGetString(putPux);
		
		if( result ==null){
			return false;
		}else if(result!=null){
			if (result.indexOf("OK")>=0) {
				return true;
			}else{
				return false;
			}
		}

		return false;
		
	}
	/**
	 * Picks the tool under /mnt/rpi when /usr/bin/sudo exists, otherwise the one under
	 * /mnt/edison, runs it and returns the first line of its output.
	 */
	private static String getPuxCode(){
            File f = new File("/usr/bin/sudo");
            String cmd = null;
            if(f.exists()){
                cmd = "/mnt/rpi/puxLicense YOUR_PUX_LICENSE_KEY";
	    }else{
	        cmd = "/mnt/edison/puxLicense YOUR_PUX_LICENSE_KEY";
	    }
	    Process process = ConfigUtils.runCmd(cmd);
	
	    String[] list = ConfigUtils.getOutputStrings(process);
	    return list[0];
	}
	
	/**
	 * The key is the raw bytes of the hardware code, so Cipher.init accepts it only if that string
	 * encodes to 16, 24 or 32 bytes. Otherwise the InvalidKeyException is caught and null is
	 * returned, as it is for a missing file.
	 */
	private static CipherInputStream getClipherInputStream(String filename) {
		final String CRYPTO_ALGORYTHM = "AES";
		try {
			String key = ConfigUtils.getHwCode();
			SecretKeySpec sksSpec = new SecretKeySpec(key.getBytes(), CRYPTO_ALGORYTHM);
			Cipher cipher = Cipher.getInstance(CRYPTO_ALGORYTHM);
			cipher.init(Cipher.DECRYPT_MODE, sksSpec);
			return new CipherInputStream(new FileInputStream(filename), cipher);
		} catch (FileNotFoundException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Creates missing parent directories before opening the file, then wraps it in an encrypting
	 * stream under the same hardware-code key, returning null on any caught failure.
	 */
	private static CipherOutputStream getClipherOutputStream(String filename) {
		final String CRYPTO_ALGORYTHM = "AES";
		try {
			String key = ConfigUtils.getHwCode();
			File file = new File(filename);
			File parentDir = file.getParentFile();
			if (parentDir != null && !parentDir.exists()) {
				parentDir.mkdirs();
			}
			SecretKeySpec sksSpec = new SecretKeySpec(key.getBytes(), CRYPTO_ALGORYTHM);
			Cipher cipher = Cipher.getInstance(CRYPTO_ALGORYTHM);
			cipher.init(Cipher.ENCRYPT_MODE, sksSpec);
			return new CipherOutputStream(new FileOutputStream(filename), cipher);
		} catch (FileNotFoundException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException e) {
			e.printStackTrace();
			return null;
		}
	}
}
