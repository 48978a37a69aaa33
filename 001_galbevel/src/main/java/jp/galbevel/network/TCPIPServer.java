package jp.galbevel.network;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;

import jp.galbevel.RobotLib.CRobotUtil;

/**
 * TCPIP受信を簡単に行うクラス
 *
 */
public class TCPIPServer {
	/**
	 * Each waitRequest call accepts one connection and reads one line from it.
	 */
	final static String TAG="TCPIPServer";
	ServerSocket  serverSocket;
	/**
	 * @param port  　ポート番号
	 * @param timeout タイムアウト[ms]
	 */
	public TCPIPServer(int port,int timeout) {
		
		// シャットダウンフック設定
		Runtime.getRuntime().addShutdownHook(new Shutdown());

		try {
			// If binding fails, the error is only logged and serverSocket stays null.
			serverSocket =  new ServerSocket (port);
			// The timeout bounds each accept(). In Java, 0 means wait forever.
			serverSocket.setSoTimeout(timeout);
		} catch (IOException e) {
			CRobotUtil.Err(TAG,"IOException");
			e.printStackTrace();
		}
		
	}

	/**
	 * Returns the first line received, or null on timeout, an I/O error, or a client that closes
	 * before sending a line.
	 */
	public String waitRequest() {
		System.out.println("waitRequest");
		String  request = null;
		
		Socket socket =null;
		DataOutputStream out = null;
		BufferedReader in = null;
		try {
			socket =serverSocket.accept();
			SocketAddress clientAddress = socket.getRemoteSocketAddress();
			CRobotUtil.Log(TAG , "accept:" + clientAddress);
			
			out = new DataOutputStream(socket.getOutputStream());
			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			request = in.readLine();
			if(request != null){
				// "OK" is sent without a newline, and only after a line was read.
				out.writeBytes("OK");
			}

			// Anything sent after the first line on this connection is discarded.
			socket.close();
		} catch (SocketTimeoutException e) {
			CRobotUtil.Err(TAG, "timeout");
		} catch (IOException e) {
			CRobotUtil.Err(TAG, "IOException");
			e.printStackTrace();
		}

		return request;
	}

		
	private class Shutdown extends Thread {
		@Override
		public void run(){
	        if(serverSocket != null) {
	        	try {
					serverSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
	        }
		}
	}
	
}
