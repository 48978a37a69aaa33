/*
 * Listens for single-line TCP requests. The constructor binds a ServerSocket with an accept
 * timeout and registers a shutdown hook that closes it at JVM exit. Each waitRequest call serves
 * one client: it reads one UTF-8 line, replies "OK" or "NG", and returns that line. finalize
 * removes the hook and closes the socket if the object is collected first.
 */
package jp.galbevel.network;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;

import jp.galbevel.RobotLib.CRobotUtil;

public class TCPIPServer {
	static final String TAG = "TCPIPServer";
    
	ServerSocket serverSocket;
    private Shutdown shutdown;
	
    public TCPIPServer(int port,int TimeoutMSec) {
		try {
			// If binding throws, serverSocket stays null and the hook is built over null, so its
			// run closes nothing.
			serverSocket = new ServerSocket(port);
			// TimeoutMSec bounds each accept call; when it elapses, waitRequest logs "timeout" and
			// returns null.
			serverSocket.setSoTimeout(TimeoutMSec);
    	} catch(IOException e) {
    		CRobotUtil.Err(TAG, "IOException");
    		e.printStackTrace();
    	}
		
    	// プロセス終了時にserverSocketを閉じるシャットダウンフックを登録
    	shutdown = new Shutdown(serverSocket);
    	Runtime.getRuntime().addShutdownHook(shutdown);
	}
    
    /** finalizeのオーバーライド **/
    @Override
    protected void finalize() throws Throwable {
    	  try {
    		  if (shutdown != null) {
    			  // シャットダウンフックを解除
    			  Runtime.getRuntime().removeShutdownHook(shutdown);
    		  }
    		  shutdown = null;
    		  CRobotUtil.Log(TAG, "removeShutdownHook" );
    		  
    		  if ( serverSocket != null ) {
    			  try	{
    				  serverSocket.close();
    			  } catch( IOException e ) {
    				  e.printStackTrace();
    			  }
    		  }
    		  
    	  } finally {
    	      super.finalize();
    	   }
    }
	
    public String waitRequest(){
    	System.out.println("waitRequest");
		String request = null;
		Socket socket = null;
		OutputStreamWriter out = null; 
        BufferedReader in = null;

        try{
        	//クライアント待ち受け状態にする
        	//接続要求を受け付けるまで待機
        	//要求を受け付けたら新しいソケットを作成する
        	socket = serverSocket.accept();

        	SocketAddress clientAddress = socket.getRemoteSocketAddress();
        	CRobotUtil.Log(TAG, "accept:" + clientAddress);

        	//通信用変数の設定
        	//クライアントへデータを返信するストリーム
        	out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
        	//クライアントからのデータを受信するストリーム
        	in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));

        	// A client that closes without sending anything gets "NG" and the method returns null;
        	// otherwise the received line is returned without its terminator.
        	if ((request = in.readLine()) != null) {
        		out.write("OK\n");
        		out.flush();
        	} else {
        		out.write("NG\n");
        		out.flush();
        	}
        	socket.close();

        } catch( SocketTimeoutException e ) {
        	CRobotUtil.Err(TAG, "timeout");
        } catch(IOException e){
        	CRobotUtil.Err(TAG, "IOException");
        	e.printStackTrace();
        } finally {
        	try {
        		// This also covers the exception paths; closing an already-closed Socket has no
        		// effect.
        		if (socket != null) socket.close();
        	} catch (IOException e) {
        		e.printStackTrace();
        	}
        }
        return request;
    }
    
	private static class Shutdown extends Thread {
	    /**
	     * The hook registry keeps this thread reachable until exit, so a weak reference stops the
	     * hook alone from keeping the socket reachable.
	     */
	    WeakReference<ServerSocket> serverSocketWeakRef;
	    
	    public Shutdown(ServerSocket serverSocket) { 
			serverSocketWeakRef = new WeakReference<ServerSocket>(serverSocket);
		}
	    
	    @Override
	    public void run() {
			ServerSocket serverSocket = serverSocketWeakRef.get();
			if ( serverSocket != null ) {
				try	{
					serverSocket.close();
				} catch( IOException e ) {
					e.printStackTrace();
				}
			}
	    }
	}
}
