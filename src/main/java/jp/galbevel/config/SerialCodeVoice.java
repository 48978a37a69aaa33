/*
 * Speaks the robot's serial code one character at a time, downloading it first when none is
 * stored. proc tries saySerialCode. If there is no code, proc plays a notice, fetches the serial
 * code and then the code from getPuxCodeHttp through SerialCodeDownLoad, and stops with an error
 * clip if either fails. The code is spoken once both downloads succeed. Two private helpers build
 * AES streams keyed by the hardware code, one for decrypting and one for encrypting files.
 */
package jp.galbevel.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import jp.galbevel.RobotLib.CPlayWave;
import jp.galbevel.RobotLib.CRobotUtil;
import jp.galbevel.tool.ConfigUtils;
import jp.galbevel.tool.SerialCodeDownLoad;

//シリアルコード音声読み上げ 

public class SerialCodeVoice extends SotaConfigBase{
    static final String TAG = "SerialCodeVoice";

    public SerialCodeVoice(SotaConfigExecListener listener){
        super(listener);
    }
    
    public static void main(String[] args) {
        SerialCodeVoice voice = new SerialCodeVoice(null);
        voice.exec();
    }
    
    /**
     * Returns true only when no code was stored and both downloads succeeded. When a stored code
     * is spoken right away, it returns false.
     */
    public boolean proc(){
        CRobotUtil.setDebugOut(TAG, false);
        if(!saySerialCode()){
            //シリアルコードが無いときはダウンロードする
            CPlayWave.PlayWave_wait("/home/galbevel/vstonemagic/ipvoice/serialcode_get.wav");
            SerialCodeDownLoad dl = new SerialCodeDownLoad();
            boolean b_serial = false;
            boolean b_pux = false;
            try {
                // An exception leaves b_serial false, so it takes the same error path as a false
                // return.
                b_serial = dl.getSerialCodeHttp();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(!b_serial){
                CPlayWave.PlayWave_wait("/home/galbevel/vstonemagic/ipvoice/serialcode_error.wav");
                CRobotUtil.Err(TAG,"getSerialCodeHttp Error");
                return false;
            }
            try {
                // Runs only after the serial code download succeeded.
                b_pux = dl.getPuxCodeHttp();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(!b_pux){
                CPlayWave.PlayWave_wait("/home/galbevel/vstonemagic/ipvoice/serialcode_error.wav");
                CRobotUtil.Err(TAG,"getPuxCodeHttp Error");
                return false;
            }
            if(b_pux && b_serial) {
                // Speaks the newly downloaded code. Its result is not checked.
                saySerialCode();
                return true;
            }
        }else{
            return false;
        }
        return false;
    }
    /**
     * Returns false silently when getSerialCode gives null. Each character c plays "c.wav" from
     * the ipvoice directory, with a 1.5 s pause after every fourth. Example: "ABCD1234" plays A B
     * C D, pause, 1 2 3 4, pause, then the closing clip.
     */
    public boolean saySerialCode(){
        String line = CRobotUtil.getSerialCode();
        if(line != null){
            CPlayWave.PlayWave_wait("/home/galbevel/vstonemagic/ipvoice/serialcode_my.wav");
            for(int i = 0;i < line.length();i++){
                String c = line.substring(i,i+1);
                CPlayWave.PlayWave_wait("/home/galbevel/vstonemagic/ipvoice/"+c+".wav");
                if((i+1)%4==0){
                    CRobotUtil.wait(1500);
                }
            }
            CPlayWave.PlayWave_wait("/home/galbevel/vstonemagic/ipvoice/serialcode_desu.wav");
            return true;
        }else{
            return false;
        }
    }
    /**
     * Key bytes come from getHwCode in the platform default charset. AES accepts only 16, 24 or 32
     * key bytes, so any other length throws InvalidKeyException and returns null. Bare "AES" uses
     * the provider's default mode and padding. Callers must handle a null stream.
     */
    private static CipherInputStream getClipherInputStream(String filename){
        //暗号化に使用するアルゴリズム
        String CRYPTO_ALGORYTHM = "AES";
        try {
            //鍵
            String key = ConfigUtils.getHwCode();

            //鍵に使用するアルゴリズムを設定してオブジェクトを作成 
            SecretKeySpec sksSpec = new SecretKeySpec(key.getBytes(), CRYPTO_ALGORYTHM);
            Cipher cipher = Cipher.getInstance(CRYPTO_ALGORYTHM);

            //復号用に設定
            cipher.init(Cipher.DECRYPT_MODE, sksSpec);

            //復号するファイルの入力ストリームを設定
            return new CipherInputStream(new FileInputStream(filename) ,cipher);
        }catch (FileNotFoundException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Creates missing parent directories, then opens the file, which truncates any existing
     * content. The last padded block is written only when the stream is closed. Returns null on
     * any listed failure.
     */
    private static CipherOutputStream getClipherOutputStream(String filename){
        //暗号化に使用するアルゴリズム
        String CRYPTO_ALGORYTHM = "AES";
        try {
            //鍵
            String key = ConfigUtils.getHwCode();
            
            File file = new File(filename);
            File parentDir = file.getParentFile();
            if(parentDir != null && parentDir.exists() != true){
                //親フォルダが存在しなければ作る
                parentDir.mkdirs();
            }
            //鍵に使用するアルゴリズムを設定してオブジェクトを作成
            SecretKeySpec sksSpec = new SecretKeySpec(key.getBytes(), CRYPTO_ALGORYTHM);
            Cipher cipher = Cipher.getInstance(CRYPTO_ALGORYTHM);

            //暗号用に設定
            cipher.init(Cipher.ENCRYPT_MODE, sksSpec);

            //暗号化するファイルの出力ストリームを設定
            return new CipherOutputStream(new FileOutputStream(filename),cipher);
        }catch (FileNotFoundException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException e) {
            e.printStackTrace();
            return null;
        }
    }
}
