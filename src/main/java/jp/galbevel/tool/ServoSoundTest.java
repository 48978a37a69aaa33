/*
 * Runs a sequence of hardware checks on the robot and reports each result with LED colours and
 * sound files. exec connects to robot memory, then cycles the LEDs, measures servo accuracy in
 * originCheck, reads a QR code from the camera, tracks a face, shows a red or green LED, and
 * finally records and plays back through the microphone and speaker. The errorled flag collects
 * failures from the memory connection and the QR test; servo and face results are reported only by
 * their own sounds. One CSotaMotion instance is shared by every step.
 */
package jp.galbevel.tool;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import jp.galbevel.RobotLib.CPlayWave;
import jp.galbevel.RobotLib.CRecordMic;
import jp.galbevel.RobotLib.CRobotMem;
import jp.galbevel.RobotLib.CRobotPose;
import jp.galbevel.RobotLib.CRobotUtil;
import jp.galbevel.RobotLib.CServoSetting;
import jp.galbevel.RobotLib.CSotaMotion;
import jp.galbevel.camera.CRoboCamera;
import jp.galbevel.camera.CameraCapture;
import jp.galbevel.camera.FaceDetectResult;

public class ServoSoundTest {
	static final String TAG="ServoSoundTest";

	public static void main(String[] args) {
		ServoSoundTest test =new ServoSoundTest();
		test.exec();
		
	}
	/**
	 * If mem.Connect fails, the LED and servo steps are skipped and a red LED pose is played at
	 * once, and again at the end since errorled stays set.
	 */
	public void exec(){
		
		boolean errorled =false;


		CRobotUtil.Log(TAG, "Start ServoSoundTest");
		
		CRobotPose pose = new CRobotPose();
		
		
		//Robotのメモリにアクセス
		CRobotMem mem = new CRobotMem();
		
		//モーションを制御する時に利用
		CSotaMotion motion = new CSotaMotion(mem);
		
		if(mem.Connect()){
			CRobotUtil.Log(TAG, "connect ServoSoundTest");
			//モーションの初期化
			motion.InitRobot_Sota();
			// ファームウェアバージョン表示
			CRobotUtil.Log(TAG, "Rev. " + mem.FirmwareRev.get());
			// サーボモータの制御フラグを立てます。
			CRobotUtil.Log(TAG, "Servo On");
			motion.ServoOn();
			// サーボモータの現在座標の取得(試験用に表示させるだけ)
			Byte[] ids =motion.getDefaultIDs();
			// ids and pos are indexed together, so each servo's ID is logged beside its read
			// position.
			Short[] pos =motion.getReadpos();
			
			// Servo個数
			for(int k = 0; k < pos.length ;k++){
				CRobotUtil.Log(TAG, "Read Pos. ID:"+ids[k]+" , Pos:"+pos[k]);
			}
			
			LEDTest(mem,motion);
			originCheck(mem,motion);
			
			
			CRobotUtil.Log(TAG, "Servo Off");
			motion.ServoOff();

			
		}else{
			errorled = true;
		}

		
		if(errorled){
			pose.setLED_Sota(Color.RED, Color.RED, 255, Color.RED);
			motion.play(pose, 500);
		}
		
		
		if(QRTest()==false){
			errorled = true;
		}

		//顔検出
		FaceDetectTest(mem,motion);

		if(errorled){
			pose =new CRobotPose();
			pose.setLED_Sota(Color.RED, Color.RED, 255, Color.RED);
			motion.play(pose, 500);
			motion.waitEndinterpAll();
		}else{
			pose = new CRobotPose();
			pose.setLED_Sota(Color.GREEN, Color.GREEN, 255, Color.GREEN);
			motion.play(pose, 500);
			motion.waitEndinterpAll();
		}
		
		//スピーカチェック
		//マイクチェック
		RecAndPlayTest();

		
	}
	private void CameraSnapTest(){
		String deviceName = "/dev/video0";
		CameraCapture cap = new CameraCapture(7,1);
		try {
			cap.openDevice(deviceName);
			for(int i =0 ; i <10 ;i++){
				cap.snap();
			}
			cap.saveImage("/var/sota/photo/v2.jpg");
			
			cap.close();
		} catch (IOException e) {
			e.printStackTrace();
		} 
		
	}
	
	/**
	 * Records 5 * 1000 = 5000 ms from the microphone, waits for the recording to end, plays it
	 * back and then deletes the file. The closing sound uses PlayWave without waiting, so the 2000
	 * ms pause gives it time before the method returns.
	 */
	private void RecAndPlayTest(){
		
		
		
		CRobotUtil.Log(TAG, "Mic Recording Test");
		CPlayWave.PlayWave_wait("./sound/start_rec_test.wav");
		// マイクテスト
		CRecordMic mic = new CRecordMic();
		mic.startRecording("/var/sota/test_rec.wav", 5 * 1000);
		
		// 録音終了待ち
		mic.waitend();
		
		// スピーカテスト
		CRobotUtil.Log(TAG, "Spk Play Test");
		CPlayWave.PlayWave_wait("/var/sota/test_rec.wav");
		
		File v =new File("/var/sota/test_rec.wav");
		v.delete();
		
		CPlayWave.PlayWave("/home/robot/robotmagic/operation_test/sound/end_test.wav");
		CRobotUtil.wait(2000);
		
		
	}
	/**
	 * Polls the face tracker every 500 ms, at most 20 times (about ten seconds). Each poll with a
	 * detected face counts once, and the sixth such poll breaks the loop and passes; five or fewer
	 * plays the error sound.
	 */
	private void FaceDetectTest(CRobotMem mem,CSotaMotion motion){
		
		
		motion.ServoOn();
		CPlayWave.PlayWave_wait("/home/robot/robotmagic/operation_test/sound/start_face_test.wav");
		
		CRoboCamera cam = new CRoboCamera("/dev/video0",motion);
		cam.setEnableFaceSearch(true);
		cam.StartFaceTraking();
		int detectcnt=0;
		for(int i =0 ; i < 20 ; i++ ){
			CRobotUtil.wait(500);
			FaceDetectResult result = cam.getDetectResult();
			if(result.isDetect() ){
				if(++detectcnt > 5 )
					break;
				
			}
		}
		if(detectcnt > 5 ){
			CPlayWave.PlayWave_wait("/home/robot/robotmagic/operation_test/sound/face_ok.wav");
		}else{
			CPlayWave.PlayWave_wait("/home/robot/robotmagic/operation_test/sound/face_error.wav");
		}
		cam.StopFaceTraking();
		motion.ServoOff();
		
	}
	
	
	/**
	 * The first snap has its own try, so a camera that cannot be opened or read fails at once with
	 * the camera error sound and an error log entry.
	 */
	private boolean QRTest(){
		CRobotUtil.Log(TAG, "Camera Test");
		CPlayWave.PlayWave_wait("/home/robot/robotmagic/operation_test/sound/start_cam_test.wav");
		String deviceName = "/dev/video0";
		CameraCapture cap = new CameraCapture(1,3);
		boolean cam_OK=false;
		try {
			cap.openDevice(deviceName);
			cap.snap();
		} catch (Exception e) {
			e.printStackTrace();
			CRobotUtil.wait(500);
			CPlayWave.PlayWave_wait("/home/robot/robotmagic/menu/camera_error.wav");
			CRobotUtil.PutErrorLogFile(e);
			return false;
		} 
		// Up to 50 frames are tried 100 ms apart. QRCodeReader.decode throws when no code is
		// found, and the exception is printed before the loop moves on. The test passes only when
		// the decoded text equals the expected string exactly.
		for(int i = 0 ; i < 50 ;i++ ){
			 try {
				 CRobotUtil.wait(100);
				cap.snap();
				BufferedImage image =cap.RawtoBufferedImage();
				
				 LuminanceSource source = new BufferedImageLuminanceSource(image);
				 
				 BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
				 Reader reader = new QRCodeReader();
				 Result result = reader.decode(bitmap);
				 String text=result.getText();
				 if(text.equals("http://www.maker.example/")){
					 cam_OK=true;
					 break;
				 }
				
			} catch (Exception e) {
				e.printStackTrace();
				
			}


		}
		cap.close();
		
		if(cam_OK){

			CPlayWave.PlayWave_wait("/home/robot/robotmagic/operation_test/sound/QR_OK.wav");
			return true;
		}else{

			CPlayWave.PlayWave_wait("/home/robot/robotmagic/operation_test/sound/QR_ERROR.wav");
		}
		
		return false;
	}
	
	/**
	 * Moves each servo from 1 to 8 in turn to +200, -200 and back to 0, announcing its number. It
	 * then plays a final pose with servo 2 at -900, servo 4 at 900 and a blue LED.
	 */
	private void Servo1to8(CRobotMem mem,CSotaMotion motion){
		CRobotPose pose = new CRobotPose();

		for(int i = 1 ; i <= 8 ; i++){
		CRobotUtil.Log(TAG, "Servo Move "+i);
		CPlayWave.PlayWave("/home/robot/robotmagic/ipvoice/" + i + ".wav");
		pose.SetPose(new Byte[]{(byte)i},new Short[]{(short)200});
		motion.play(pose,300);
		motion.waitEndinterpAll();
		CRobotUtil.wait(100);
		pose.SetPose(new Byte[]{(byte)i},new Short[]{(short)-200});
		motion.play(pose,300);
		motion.waitEndinterpAll();
		CRobotUtil.wait(100);
		pose.SetPose(new Byte[]{(byte)i},new Short[]{(short)0});
		motion.play(pose,300);
		motion.waitEndinterpAll();
		CRobotUtil.wait(100);
		}
		pose.SetPose(new Byte[]{(byte)1,(byte)2,(byte)3,(byte)4,(byte)5,(byte)6,(byte)7,(byte)8},new Short[]{(short)0,(short)-900,(short)0,(short)900,(short)0,(short)0,(short)0,(short)0});
		pose.setLED_Sota(Color.BLUE, Color.BLUE, 255, Color.BLUE);
		motion.play(pose,1000);
		motion.waitEndinterpAll();

	}
	
	/**
	 * Shows red, then green, then blue, waiting for each 500 ms transition to finish with pauses
	 * between colours.
	 */
	public static void LEDTest(CRobotMem mem,CSotaMotion motion){
		CRobotPose pose = new CRobotPose();
		
		CRobotUtil.wait(1000);
		pose.setLED_Sota(Color.RED, Color.RED, 255, Color.RED);
		motion.play(pose, 500);
		motion.waitEndinterpAll();

		CRobotUtil.wait(1000);
			
		CRobotUtil.wait(1000);
		pose.setLED_Sota(Color.GREEN, Color.GREEN, 255, Color.GREEN);
		
		motion.play(pose, 500);
		motion.waitEndinterpAll();
		CRobotUtil.wait(1000);
		pose.setLED_Sota(Color.BLUE, Color.BLUE, 255, Color.BLUE);
		motion.play(pose, 500);
		motion.waitEndinterpAll();
		CRobotUtil.wait(2000);

	}
	
	public static void originCheck(CRobotMem mem,CSotaMotion motion){
		
		CRobotPose pose =new  CRobotPose();
		
		// max_offset and min_offset are the per-servo limits sent through setServoReadandLimit,
		// indexed by ID minus one. Omax and Omin are the test targets and lie within those limits,
		// e.g. ID 2 targets 865 and -1470 against limits 1000 and -1500.
		Short[] max_offset ={1200,1000,600,1500,900,1450,80,250};
		Short[] min_offset ={-1200,-1500,-900,-1000,-600,-1450,-290,-250};
		Short[] Omax={1200,865,600,1470,900,1450,60,230};
		Short[] Omin={-1200,-1470,-900,-865,-600,-1450,-290,-230};
		

		
		CRobotUtil.Log(TAG, "Rev. " + mem.FirmwareRev.get());
		
		Byte[] ids =motion.getDefaultIDs();
		Short[] readPos =motion.getReadpos();
		
		// Servo個数
		for(int k = 0; k < readPos.length ;k++){
			CRobotUtil.Log(TAG, "Read Pos. ID:"+ids[k]+" , Pos:"+readPos[k]);
		}

		CRobotUtil.Log(TAG, "Servo On");
		// サーボモータの制御フラグを立てます。
		motion.ServoOn();
		
		Byte[] idList={1,2,3,4,5,6,7,8};
		Short[] zeroPos={0,0,0,0,0,0,0,0};
		// Each of the three phases lists target rows for IDs 1 to 8. Row 0 decides which servos
		// are read, and later rows send those servos to the opposite extreme or back to zero.
		Short[][][] Pos={
			{
				{0,0,Omax[2],0,Omin[4],0,Omin[6],0},
				{0,0,Omin[2],0,Omax[4],0,Omax[6],0},
				{0,0,0,0,0,0,0,0}},
			{
				{0,Omax[1],0,Omax[3],0,0,0,Omin[7]},
				{0,Omin[1],0,Omin[3],0,0,0,Omax[7]},
				{0,0,0,0,0,0,0,0}},
			{   {Omax[0],0,0,0,0,Omax[5],0,0},
				{0,0,0,0,0,0,0,0},
				{Omin[0],0,0,0,0,Omin[5],0,0},
				{0,0,0,0,0,0,0,0}} };
		
		short[] offset_H= {0,0,0,0,0,0,0,0};
		short[] offset_L= {0,0,0,0,0,0,0,0};
		// A servo passes only if both offsets lie strictly between -30 and 30; a side that is
		// never driven keeps its initial 0.
		short th=30;
		boolean[] okng={false,false,false,false,false,false,false,false};
		
		ArrayList<CServoSetting> ServoSetting= new ArrayList<CServoSetting>();
		
		for(int j =0 ; j < Pos.length ; j++){
			ServoSetting.clear();
			int readpos=0;
			// Servos with a nonzero target in row 0 are enabled for reading and given consecutive
			// read slots. In phase 1 that is servos 3, 5 and 7 in slots 0, 1 and 2.
			for(int n =0 ; n < Pos[j][0].length ; n++){
				if(Pos[j][0][n] !=0){
					ServoSetting.add(new CServoSetting(n+1, true, readpos, max_offset[n].shortValue(), min_offset[n].shortValue()));
					readpos++;
				}else{
					ServoSetting.add(new CServoSetting(n+1, false, 0, max_offset[n].shortValue(), min_offset[n].shortValue()));
				}
			}
			motion.ServoOff();
			
			motion.setServoReadandLimit(ServoSetting.toArray(new CServoSetting[0]));
			CRobotUtil.wait(200);
			motion.ServoOn();
			
			for(int i = 0 ; i < Pos[j].length ; i++){
				
				CRobotUtil.Log(TAG, "Servo Move "+i);

				
				pose.SetPose(idList,Pos[j][i]);
				// The move takes 900 ms, and the 1900 ms wait leaves another second before
				// positions are read.
				motion.play(pose,900);
				CRobotUtil.wait(1900);
				
				ids =motion.getDefaultIDs();
				readPos =motion.getReadpos();
				
				// Servo個数
				for(int k = 0; k < readPos.length ;k++){
					CRobotUtil.Log(TAG, "Read Pos. ID:"+ids[k]+" , Pos:"+readPos[k]);
				}

				
				// The offset is the read position minus the target. It goes to offset_H for a
				// positive target and to offset_L for a negative one, with the row indexed by ID
				// minus 1. Example: servo 3 aimed at 600 and read at 612 gives offset_H[2] = 12.
				// Zero targets leave offsets unchanged.
				for(int n =0; n < ids.length ; n++){
					if(Pos[j][i][ids[n]-1] !=0){
						if(Pos[j][i][ids[n]-1]>0){
							offset_H[ids[n]-1]=(short) (readPos[n] - Pos[j][i][ids[n]-1]);
						}else{
							offset_L[ids[n]-1]=(short) (readPos[n] - Pos[j][i][ids[n]-1]);
						}
					}
				}
				
				
				
				
			}
		}
		pose.SetPose(idList,zeroPos);
		motion.play(pose,500);
		motion.waitEndinterpAll();
		CRobotUtil.wait(800);
		
		
		
		for(int i = 0; i < 8 ; i++ ){
		
			CRobotUtil.Log(TAG, "offset_H "+i+":"+offset_H[i]);
			CRobotUtil.Log(TAG, "offset_L "+i+":"+offset_L[i]);
			if( offset_H[i]<th && offset_H[i]>-th &&
				offset_L[i]<th && offset_L[i]>-th){
				okng[i]=true;
			}
		}
		boolean errorCheck=false;
		// Each failing servo turns the LED red and announces its ID through the numbered voice
		// file, the ID being the index plus one.
		for(int i =0 ; i < 8 ; i++ ){
			if(okng[i]==false){
				pose.setLED_Sota(Color.RED, Color.RED, 255, Color.RED);
				motion.play(pose,100);
				
				CPlayWave.PlayWave_wait("/home/robot/robotmagic/ipvoice/"+(i+1)+".wav");
				CRobotUtil.wait(500);
				errorCheck=true;
			}
		}
		if(errorCheck){
			
			CPlayWave.PlayWave_wait("/home/robot/robotmagic/operation_test/sound/error.wav");
			//失敗
		}else{
			// setLED_Sota only changes the pose object, so the green colour appears with the play
			// call that follows the ok sound.
			pose.setLED_Sota(Color.GREEN, Color.GREEN, 255, Color.GREEN);
			CPlayWave.PlayWave_wait("sound/ok.wav");
			//OK	
		}
		
		pose.SetPose(new Byte[]{(byte)1,(byte)2,(byte)3,(byte)4,(byte)5,(byte)6,(byte)7,(byte)8},new Short[]{(short)0,(short)-900,(short)0,(short)900,(short)0,(short)0,(short)0,(short)0});
		motion.play(pose,1000);
		motion.waitEndinterpAll();
		
		// Ends with the robot reinitialised and its servos switched on.
		motion.InitRobot_Sota();
		motion.ServoOn();
		
	
		
		
	}
}
