/*
 * Streams audio to a speech-recognition server as the body of one chunked HTTP POST and reads back
 * a JSON recognition result. The constructor configures the connection from a SpeechRecogConf and
 * starts a QueueSender thread. Callers then either send a whole file with sendFile, or push chunks
 * with pushStream, which queues them for that thread to write, and close the body with endStream.
 * getResult reads the status and body, inflating the body when Compress is set, and stores the
 * text in result, which getRecogResult parses with Gson.
 */
package jp.galbevel.talk;

import com.google.gson.Gson;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.net.ssl.HttpsURLConnection;

import jp.galbevel.sotatalk.SpeechRecog;

public class RecVoiceSender {
	
	URLConnection connect;
	String result=null;
	DataOutputStream _outputStream=null;
	QueueSender queueSender;
	
	int resultByte=0;
	
	/**
	 * Scratch space of 256*1024 = 262144 bytes, reused by sendFile, getBytes and unzip instead of
	 * allocating per call.
	 */
	byte[] buffer=new byte[256*1024];
	
	static SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

	
	/**
	 * Plain public fields read once by the constructor to build the request; SSL and Compress are
	 * also read again later by getResult.
	 */
	public static class SpeechRecogConf{
		public String ServerAddress="speech-recognition.example";
		public String Path="/SpeechRecogLicenseCheckTomcat/SpeechrecogHttpServerLimit";
		public int ServerPort=443;
		public boolean SSL=true;
		public boolean Compress=true;
		public String UserAgent=null;
		public String SerialCode=null;
		
		public String Type=TYPE_NTT_IT;
	};
	
	/**
	 * Possible values for SpeechRecogConf.Type.
	 */
	public static final String TYPE_NTT_IT="TYPE_NTT_IT";
	public static final String TYPE_INTEL="TYPE_INTEL";
	
	SpeechRecogConf recconf;
	
	/**
	 * timeOutms is applied only as the connect timeout, not as a read timeout.
	 */
	public RecVoiceSender(SpeechRecogConf recConf,int timeOutms){
		this.recconf=recConf;
		init(recconf.ServerAddress, recconf.ServerPort, recconf.Path, timeOutms, recconf.UserAgent,recconf.SerialCode,recconf.SSL,recconf.Compress);
	}
	
	/**
	 * If the object is collected without close or endStream, this still stops the sender thread.
	 */
	protected void finalize() throws Throwable{
		try{
			super.finalize();
		}finally{
			if(queueSender!=null){
				queueSender.finish();
			}
		}
	
	}
	
	/**
	 * The two branches differ only in the URL scheme. On an IOException the trace is printed and
	 * queueSender stays null, so a later pushStream or endStream throws NullPointerException.
	 */
	private void init(String speechrecog_server_ip,int speechrecog_server_port,String speechrecog_server_path, int timeOutms,String UserAgent, String serialCode,boolean useSSL,boolean useCompress){

		try {
			if(useSSL){
				URL url = new URL("https", speechrecog_server_ip, speechrecog_server_port, speechrecog_server_path);
				HttpURLConnection con = (HttpURLConnection)url.openConnection();
				con.setRequestMethod("POST"); // set POST method
				con.setInstanceFollowRedirects(false);
				// Chunked mode with 7680-byte chunks lets the body go out without a known total
				// length and without being buffered whole in memory.
				con.setChunkedStreamingMode(7680);
				this.connect = con;
			}else{
				URL url = new URL("http", speechrecog_server_ip, speechrecog_server_port, speechrecog_server_path);
				HttpURLConnection con = (HttpURLConnection)url.openConnection();
				con.setRequestMethod("POST"); // set POST method
				con.setInstanceFollowRedirects(false);
				con.setChunkedStreamingMode(7680);
				this.connect = con;
			}

			connect.setConnectTimeout(timeOutms);
			connect.setRequestProperty("User-Agent", UserAgent);	

			connect.setRequestProperty("Connection", "Keep-Alive");
			
			connect.setRequestProperty("Accept-Language", "ja;q=0.7,en;q=0.3");
			connect.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connect.setRequestProperty("serial-code",serialCode);
			
			if(useCompress){
				// Asks for a compressed JSON reply; getResult inflates only when recconf.Compress
				// is true, so the header and the flag stay in step.
				connect.setRequestProperty("result-type", "zip-json");
			}
	        
			// setDoOutput(true) is required before getOutputStream can be used for the request
			// body.
			connect.setDoOutput(true);
			connect.setDoInput(true);
			
			
			// The QueueSender starts its thread in its own constructor, so each instance owns one
			// running thread until finish is called.
			queueSender=new QueueSender();
		} catch (UnknownHostException e) {
			//ホストが見つからない時に呼ばれる
			e.printStackTrace();
		} catch (IOException e) {
			//入出力処理でエラーが出たとき
			e.printStackTrace();
		}
		
	}
	
	/**
	 * サーバーと接続する。通信が開始されるまでは遅延することがある
	 * @throws IOException
	 */
	public void connect() throws IOException{
		// Uses the same lock as sendFile and pushStream.
		synchronized (this) {
			this.connect.connect();
		}
	}

	/**
	 * finish runs first, so queued chunks are written and the stream is closed before the
	 * connection is dropped.
	 */
	public void close(){
		if(queueSender!=null){
			queueSender.finish();
		}
		((HttpURLConnection)connect).disconnect();
	}

    /**
     * 保存したファイルを再認識
     */
	public void sendFile(String path) throws IOException{
        synchronized (this) {

            FileInputStream fileInputStream = new FileInputStream(path);
            int bytesRead, bytesAvailable, bufferSize;
            //ファイルのデータ総数
            bytesAvailable = fileInputStream.available();
            //ファイルのデータバッファーサイズ
            bufferSize = buffer.length;

            DataOutputStream outputStream = new DataOutputStream(new BufferedOutputStream(connect.getOutputStream()));

            // Writes are capped at the count from available(). For a 600000-byte file, reads of
            // 262144 and 262144 bring totalRead to 524288. The third read returns 75712, which
            // reaches 600000, so 75712 bytes are written and the loop breaks.
            for (int totalRead = 0; totalRead < bytesAvailable; ) {
                //ファイルから[buffer,0]-[buffer,0+buffersize]番目文のデータを読み込む
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                
                if (totalRead + bytesRead >= bytesAvailable) {
                   
                    outputStream.write(buffer, 0, bytesAvailable-totalRead);
                    break;
                } else {
                    outputStream.write(buffer, 0, bytesRead);
                    totalRead += bytesRead;
                }
            }
            // Closing the stream ends the chunked request body.
            outputStream.close();
            fileInputStream.close();
            

        }
	}
	/**
	 * 音声をストリーミング配信する
	 * @throws IOException
	 */
	public synchronized boolean pushStream(byte[] bytes) throws IOException{
		// The first push lazily opens the body stream and hands it to the sender thread; later
		// pushes reuse it.
		if(_outputStream==null){
			_outputStream=new DataOutputStream(new BufferedOutputStream(connect.getOutputStream()));
			queueSender.setOutputStream(_outputStream);
		}
		// Once a write in the sender thread has failed, further chunks are refused with false and
		// not queued.
		if(queueSender.hasError()){
			return false;
		}else{
			// The chunk is queued, then the thread is woken; on waking it drains every queued
			// chunk.
			queueSender.addQue(bytes);
			queueSender.notifyThread();
			return true;
		}
		
	}
	
	/**
	 * Drains the queue, joins the thread and closes the stream, which ends the body; this must
	 * come before getResult.
	 */
	public void endStream() throws IOException{
		queueSender.finish();
	}
	
	public int getResult() throws IOException{

		// With no Content-Length header, resultByte is set to 0.
		String v=connect.getHeaderField("Content-Length");
		if(v==null){
			resultByte=0;
		}else{
			resultByte=Integer.parseInt(v);
		}

		
        int responsecode=0;
        if(recconf.SSL){
            responsecode = ((HttpsURLConnection)connect).getResponseCode();
        }else{
            responsecode = ((HttpURLConnection)connect).getResponseCode();
        	
        }
        
        // A non-200 code is returned without reading the body, so result keeps its earlier value,
        // or null.
        if(responsecode!=200){
        	return responsecode;
        }
        if(recconf.Compress){
        	// The compressed body is read completely before inflating, because Inflater needs it
        	// as one input array.
        	byte[] readed=getBytes(connect.getInputStream());
           	connect.getInputStream().close();
        	this.result=unzip(readed);
        }else{
    		 // レスポンスを受け取るためのBufferedReaderクラス
        	BufferedReader br = new BufferedReader(new InputStreamReader(connect.getInputStream()));
        	StringBuilder sb=new StringBuilder();
            String sl;
            while(true){
            	sl=br.readLine();
            	if(sl==null){
            		break;
            	}
                sb.append(sl);
            }
            this.result=sb.toString();
           	connect.getInputStream().close();
            
        }

        return responsecode;
        
	}
	
	/**
	 * Copies the stream to its end into a byte array. A read error is printed and rethrown. The
	 * finally block flushes so every byte reaches b before toByteArray.
	 */
	private byte[] getBytes(InputStream is) throws IOException {
	    // ByteArrayOutputStreamを生成
	    ByteArrayOutputStream b = new ByteArrayOutputStream();
	    // BufferedOutputStreamを生成
	    OutputStream os = new BufferedOutputStream(b);

	    // InputStreamから読み込み
	    byte[] readBuf = buffer;
	    try {
	        
	        for (;;) {
	            int readLen = is.read(readBuf, 0, readBuf.length);
	            if (readLen < 0) {
	                // ストリームの終端に達した
	                break;
	            }
	            if (readLen > 0) {
	                // 読み込んだものを出力
	                os.write(readBuf, 0, readLen);
	            }
	        }
	    } catch (IOException e) {
	        e.printStackTrace(); // 例外発生時の処理
	        throw e;
	    } finally {
	        if(os != null) {
	            // BufferedOutputStream, ByteArrayOutputStreamをクローズ
	            try {
	                os.flush();
	                os.close();
	            } catch (IOException e) {
	                e.printStackTrace(); // 例外発生時の処理
	            }
	        }
	    }

	    // 内容をbyteの配列として返す
	    return b.toByteArray();

	}
	
	
	 /**
	  * Inflates zlib data. It stops at the end of the stream, when truncated input yields no
	  * output, or on a format error. In each case it returns whatever was decoded so far, as text
	  * in the platform default charset.
	  */
	 public String unzip(byte[] compressedData){
	        Inflater decompresser = new Inflater();
	        decompresser.setInput(compressedData);
	        ByteArrayOutputStream decompos = new ByteArrayOutputStream();
	        while(!decompresser.finished()){
	            try {
	                int count=decompresser.inflate(buffer);
	                // truncated data: nothing more will come
	                if(count==0 && (decompresser.needsInput() || decompresser.needsDictionary())){
	                    break;
	                }
	                decompos.write(buffer,0,count);
	            } catch (DataFormatException e) {
	                e.printStackTrace();
	                break;
	            }
	        }
	        // Frees the Inflater's native resources.
	        decompresser.end();

	        return decompos.toString();
	    }

	/**
	 * Parses the last stored result; if result is null, Gson returns null.
	 */
	public SpeechRecog.RecogResult getRecogResult(){
		Gson gson=new Gson();
		SpeechRecog.RecogResult recogresult=gson.fromJson(result, SpeechRecog.RecogResult.class);
		return recogresult;
	}
	

	/**
	 * Writes queued chunks on its own thread, so pushStream does not block on the network. Its own
	 * monitor guards the queue, the error flag and the wait/notify handshake.
	 */
	class QueueSender extends Thread{
		 Queue<byte[]> datas=new ArrayDeque<byte[]>();
		 DataOutputStream outputStream=null;
		 boolean run=true;
		 boolean error=false;
		 
		public QueueSender(){
			 start();
		 }
		public synchronized void setOutputStream( DataOutputStream outputStream){
			this.outputStream=outputStream;
		};
		
		public synchronized boolean hasError(){
			return error;
		}
		
		public synchronized void addQue(byte[] data){
			datas.add(data);
		}
		
		private synchronized byte[] pollQue(){
			return datas.poll();
		}
		
		/**
		 * On an IOException this sets error and drops the stream, so later sends do nothing.
		 */
		private void send(byte[] data){
			if(outputStream==null){
				return;
			}
			try {
				outputStream.write(data);
				outputStream.flush();
				
			} catch (IOException e) {
				e.printStackTrace();
				synchronized (this) {
					error=true;
				}
				outputStream=null;
				
			}
		}
		/**
		 * Only the first call acts, because run is cleared. It wakes the thread, waits for it to
		 * finish draining, and then closes the stream.
		 */
		public synchronized void finish(){
			if(run){
				run=false;
				notify();
				try {
					join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(outputStream!=null) {
					try {
						outputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					outputStream = null;
				}
			}
		}
		public synchronized void notifyThread(){
			 notify();
		}
		@Override
		public void run() {
			// On each wake, chunks are sent until the queue is empty or a zero-length chunk is
			// polled, which ends that pass.
			while(run){
				try {
					// run is checked under the lock that finish() holds, so its notify is not missed
					synchronized (this) {
						if(run){
							wait();
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				byte[] data;
				while(true){
					data=pollQue();
					if(data!=null&&data.length>0){
						send(data);	
					}else{
						break;
					}
				}
			}
			// After run is cleared, any chunks still queued are sent before the thread exits.
			while(datas.size()>0){
				send(pollQue());
			}
		}
		
	}

}
