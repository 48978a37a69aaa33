/*
 * Runs a local TCP control server through which other processes on the robot can use speech
 * recognition, a text-to-speech cache, button locking and interpreter locks. StartServer first
 * builds the shared static recognizer and TTS cache, then starts run() on its own thread, which
 * binds the listening socket and hands each accepted connection to a new ControlTCPServerTask
 * thread. Each task reads one JSON line, switches on its cmd field, parses subjson into the
 * matching request type and writes its reply as a Java-serialized object before closing the
 * socket. Only one recognition can run at a time across all connections, guarded by a static
 * AtomicBoolean.
 */
package jp.galbevel.system;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.galbevel.RobotLib.CRobotMem;
import jp.galbevel.RobotLib.CRobotUtil;
import jp.galbevel.hwctl.InterpLocker;
import jp.galbevel.hwctl.LEDColorTask;
import jp.galbevel.network.AppMngRequest;
import jp.galbevel.sotatalk.SpeechRecog;
import jp.galbevel.talk.SpeechRecogHost;
import jp.galbevel.talk.TextToSpeechCashe;
import jp.galbevel.tool.ConfigUtils;

/**
 * このクラスは独自に作成したTCPServerクラスです
 * サーバーを立ち上げることで、音声認識・発話キャッシュ・ロックなどのAPIを外部から操作が可能になります
 */
public class ControlTCPServer implements Runnable{
    /**
     * Tag passed to every CRobotUtil log and debug call in this class.
     */
    final static String TAG = "ControlTCPServer";
    Thread serverTh;

    /**
     * Static so that every connection task shares one recognizer; it stays null if its constructor
     * throws in StartServer.
     */
    public static SpeechRecogHost recog;
    /**
     * Shared TTS cache, also left null if construction fails; the cache commands check for null
     * before use.
     */
    public static TextToSpeechCashe tts;
    LEDColorTask ledcolortask;
    InterpLocker locker;
    Gson gson;

    /**
     * コンストラクタです。
     * @param robomem CRobotMem型のインスタンスを渡してください 内部 InterpLockerクラスの初期化に必要です
     */
    public ControlTCPServer(CRobotMem robomem, LEDColorTask colortask){
        this.ledcolortask = colortask;
        // The locker is created here, not in StartServer, so the INTERP_* commands only need the
        // CRobotMem given to the constructor.
        locker = InterpLocker.createInstance(robomem);
        gson = new Gson();
    }

    /**
     * このメソッドを呼び出すことでControllerの為の　TCPサーバーが立ち上がります
     */
    public void StartServer(){
        CRobotUtil.setDebugOut(TAG,true);
        try {
            // A failure here is only printed, so the server still starts and RECOG_START simply
            // writes no result while recog is null.
            recog = new SpeechRecogHost(this.ledcolortask);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            tts =  new TextToSpeechCashe();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Must come after recog and tts are assigned, because connection threads read those fields
        // as soon as they start.
        serverTh = new Thread(this);
         serverTh.start();
    }

    /**
     * Both loops in run() test this flag; when it is true they exit and the process ends through
     * System.exit.
     */
    boolean end = false;

    /**
     * TCPServerのメイン処理です。
     * ServerSocketを生成し、接続ごとに処理スレッドを生成します。
     */
    @Override
    public void run() {

        // The outer loop tries again to bind the server socket whenever the inner loop breaks
        // because binding failed.
        while (end==false){
            ServerSocket serverSocket = null;
            try {
                // Only the robot's own apps connect, so the port is served on loopback alone
                serverSocket = new ServerSocket(6495, 50, InetAddress.getLoopbackAddress());
                //タイムアウトを指定することでSocketTimeoutExceptionを投げてくれる
                serverSocket.setSoTimeout(30000);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // With the 30000 ms timeout, accept() returns at least every 30 seconds, so this
            // condition is rechecked even when no client connects.
            while (end==false) {
                Socket socket = null;
                // A failed bind leaves serverSocket null; breaking here sends control back to the
                // outer loop to create it again.
                if(serverSocket == null){
                    break;
                }
                try {
                    socket = serverSocket.accept();
                    // Each connection gets its own thread, so a long recognition request does not
                    // block accepting other clients.
                    Thread t = new Thread(new ControlTCPServerTask(socket));
                    t.start();
                }catch (SocketTimeoutException exception2){
                    // 接続待ちのタイムアウト、待ち受けを続ける
                }catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Ends the whole JVM, not just this server thread, once the loops stop.
        System.exit(0);
    }

    /**
     * Static, so the recognition lock covers every task of every server instance.
     */
    static final AtomicBoolean LockSpeechrec = new AtomicBoolean(false);
    /**
     * Inner class so that handlers can use the outer gson and locker; the recognizer and TTS cache
     * are read through their static fields.
     */
    class ControlTCPServerTask implements Runnable{
        Socket socket = null;

        public ControlTCPServerTask(Socket socket){
            this.socket = socket;
        }

        @Override
        public void run() {
            CRobotUtil.Debug(TAG,"[ControlTCPServerTask]start");
            SocketAddress clientAddress = socket.getRemoteSocketAddress();
            CRobotUtil.Log(TAG,"[ControlTCPServerTask]accept:"+clientAddress);
            ObjectOutputStream out = null;
            BufferedReader in =null;
            try {
               in  = new  BufferedReader(new InputStreamReader(socket.getInputStream()));
               // Creating an ObjectOutputStream writes the serialization stream header at once, so
               // the client has to open an ObjectInputStream before reading any reply.
               out = new ObjectOutputStream(socket.getOutputStream());
            }catch (IOException e){
                e.printStackTrace();
            }
            try {
                String request =null;
                // Only a single line is read per connection, so each connection carries exactly
                // one command and at most one reply.
                if((request = in.readLine())!=null){
                    CRobotUtil.Debug(TAG,request);
                    AppMngRequest.JsonRequest rqjson = gson.fromJson(request,AppMngRequest.JsonRequest.class);
                    CRobotUtil.Debug(TAG,rqjson.cmd);
                    // A cmd with no matching case writes nothing and the socket is simply closed
                    // in finally.
                    switch (rqjson.cmd) {
                        case "RECOG_START":
                            CRobotUtil.Debug(TAG, "RECOG_START");//音声認識を開始する！ ->返値
                            // Atomically takes the lock; if another connection is already
                            // recognizing, compareAndSet fails and the caller gets a null reply
                            // instead of waiting.
                            if(!LockSpeechrec.compareAndSet(false, true))
                            {
                                try {out.writeObject(null);out.close();} catch (IOException e) {e.printStackTrace();}
                                break;
                            }
                            try {
                                AppMngRequest.ASRRequest rq = gson.fromJson(rqjson.subjson, AppMngRequest.ASRRequest.class);
                                if(recog != null){
                                    // Blocks this connection's thread for up to rq.timeout while
                                    // recognizing; the result object is serialized to the client
                                    // as it is.
                                    SpeechRecog.RecogResult result = recog.getRecognition(rq.timeout);
                                    try {
                                        out.writeObject(result);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }finally {
                                // Released in finally so that a failed parse or recognition does
                                // not leave every later RECOG_START refused.
                                LockSpeechrec.set(false);
                            }
                            break;
                        case "TTS_GET_CACHE":
                        CRobotUtil.Debug(TAG,"TTS_GET_CACHE");
                        {
                            AppMngRequest.TTSGetCacheRequest rq = gson.fromJson(rqjson.subjson,AppMngRequest.TTSGetCacheRequest.class);
                            CRobotUtil.Debug(TAG, "[TTS_GET_CACHE]in");
                            if(tts!=null){
                                try{
                                    // Looks up a cached file for the given text; the client
                                    // receives the file string on a hit and the string "NG" on a
                                    // miss.
                                    String file = tts.getCache(rq.text);
                                    if(file != null){
                                        CRobotUtil.Debug(TAG, "[TTS_GET_CACHE]ret cache " + file);
                                        out.writeObject(new String(file));
                                    }else
                                    {
                                        CRobotUtil.Debug(TAG, "[TTS_GET_CACHE]ret cache ng");
                                        out.writeObject(new String("NG"));
                                    }
                                }catch(Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    break;
                        case "TTS_PUT_CACHE":
                            CRobotUtil.Debug(TAG, "TTS_PUT_CACHE");
                            {
                                CRobotUtil.Debug(TAG, "[TTS_PUT_CACHE] get json ");
                                // Expects subjson to carry both the spoken text and the file that
                                // holds its audio, which writeCache stores as a pair.
                                AppMngRequest.TTSPutCacheRequest rq = gson.fromJson(rqjson.subjson, AppMngRequest.TTSPutCacheRequest.class);
                                CRobotUtil.Debug(TAG, "[TTS_PUT_CACHE]text:"+rq.text+" , file:"+rq.file);
                                if(tts!=null){
                                    CRobotUtil.Debug(TAG, "[TTS_PUT_CACHE]text:"+rq.text+" , file:"+rq.file);
                                    tts.writeCache(rq.text,rq.file);
                                    CRobotUtil.Debug(TAG, "[TTS_PUT_CACHE]writeCache end");
                                    try {
                                        out.writeObject(new String("OK"));
                                        CRobotUtil.Debug(TAG, "[TTS_PUT_CACHE] return OK");
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            break;
                        case "SYSTEM_UPDATE":
                            CRobotUtil.Debug(TAG, "SYSTEM_UPDATE");
                            // Runs a shell command in the background that writes the word
                            // SYSTEM_UPDATE into a fifo file; the OK reply is sent without waiting
                            // for it to finish.
                            ConfigUtils.runCmdBackGround("echo \'SYSTEM_UPDATE\' > /home/galbevel/vstonemagic/menu.fifo","/home/galbevel/vstonemagic");
                            try {
                                out.writeObject(new String("OK"));
                                out.close();
                                CRobotUtil.Debug(TAG, "[SYSTEM_UPDATE] return OK");
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            break;
                        case "BTN_LOCK":
                            CRobotUtil.Debug(TAG, "BTN_LOCK");
                            try {
                                // The reply is OK when lockButton returns and NG when it throws;
                                // the exception is printed either way.
                                SotaAppManager.lockButton();
                                out.writeObject(new String("OK"));
                            } catch (Exception e) {
                                e.printStackTrace();
                                out.writeObject(new String("NG"));
                            }
                            break;

                        case "BTN_UNLOCK":
                            CRobotUtil.Debug(TAG, "BTN_UNLOCK");
                            try {
                                SotaAppManager.unLockButton();
                                out.writeObject(new String("OK"));
                            } catch (Exception e) {
                                e.printStackTrace();
                                out.writeObject(new String("NG"));
                            }
                            break;
                        case "VAD_STOP_DETECT":
                            CRobotUtil.Debug(TAG, "VAD_STOP_DETECT");
                            // After asking the recognizer to stop, the loop below polls
                            // isRecording every 100 ms for at most 30 rounds, about 3 seconds, and
                            // replies OK as soon as it reports true, otherwise NG.
                            recog.stopRecog();
                            boolean ok = false;
                            for(int i=0;i<30;i++){
                                if(recog.isRecording()){
                                    out.writeObject(new String("OK"));
                                    ok = true;
                                    break;
                                }else{
                                    CRobotUtil.wait(100);
                                }
                            }
                            if(!ok)
                                out.writeObject(new String("NG"));
                           break;
                        case "INTERP_LOCK":
                            CRobotUtil.Debug(TAG, "INTERP_LOCK");
                           {
                               AppMngRequest.InterpLockRequest rq = gson.fromJson(rqjson.subjson,AppMngRequest.InterpLockRequest.class);
                               // The first argument true selects locking; the boolean result
                               // becomes the OK or NG reply string.
                               boolean b = locker.LockHandleUtil(true,rq.key,rq.ids,rq.isServo);
                               try {
                                   if(b)
                                     out.writeObject(new String("OK"));
                                   else
                                       out.writeObject(new String("NG"));
                               } catch (IOException e) {
                                   e.printStackTrace();
                               }
                           }
                            break;
                        case "INTERP_UNLOCK":
                            CRobotUtil.Debug(TAG, "INTERP_UNLOCK");
                            {
                                AppMngRequest.InterpUnLockRequest rq = gson.fromJson(rqjson.subjson,AppMngRequest.InterpUnLockRequest.class);
                                // The same helper as INTERP_LOCK, but with false, which selects
                                // unlocking.
                                boolean b = locker.LockHandleUtil(false,rq.key,rq.ids,rq.isServo);
                                try {
                                    if(b)
                                        out.writeObject(new String("OK"));
                                    else
                                        out.writeObject(new String("NG"));
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        case "INTERP_CNV_KEY_2_ADDR":
                            CRobotUtil.Debug(TAG, "INTERP_CNV_KEY_2_ADDR");
                            {
                                AppMngRequest.InterpConvKey2Addr rq = gson.fromJson(rqjson.subjson,AppMngRequest.InterpConvKey2Addr.class);
                                // The boxed Short returned for the key is written as the reply
                                // object.
                                Short ret = locker.convLockKeytoTimerAddress(rq.key);
                                try {
                                    out.writeObject(ret);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                    }
                }

            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }finally {
                // Runs on every path, including an exception from parsing, so each connection's
                // socket is closed once its single command is handled.
                if (socket!=null)
                    try {
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }
        }
    }
}
