/*
 * Talks to a register server on localhost port 6498 over TCP using a line-based text protocol. A
 * write sends "w", a hex address and hex bytes, and a read sends "R", a hex address and a decimal
 * count, then parses one reply line of hex tokens. The typed helpers convert values to and from
 * little-endian bytes and all go through the synchronized write and read, so one request and its
 * reply never interleave with another thread's on the same instance. connect must succeed first
 * because every transfer uses the streams it opens, and a read waits for a newline-terminated
 * reply with Timeout_msec as the idle limit.
 */
package jp.galbevel.RobotLib;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

public class CRobotSock {
	final static String TAG = "CRobotSock";
	
	final static String server = "localhost";
	final static int serverPort = 6498;

	volatile Socket m_socket = null;
	
	volatile InputStream m_input = null;
	volatile OutputStream m_output = null;

	volatile BufferedReader m_br = null;
		
	public int Timeout_msec = 1000;
	public boolean Conected = false;
	
	final static String ENDDEL = "\n";
	
	public boolean connect(){
		// Closing first lets connect also serve to reconnect; on a fresh instance each close fails
		// on a null field inside its own empty catch.
		disconnect();
		
		//===Connect
		try {
			m_socket = new Socket(server, serverPort);
			m_input = m_socket.getInputStream();
			m_br = new BufferedReader(new InputStreamReader(m_input));
			m_output = m_socket.getOutputStream();
			CRobotUtil.Log(TAG, "Connected server");
			Conected = true;
		}catch (Exception e) {
			CRobotUtil.Log(TAG, "Connection Error");
			return false;
		}
		
	    //====Clear buffer
		try{
			// Drains only the bytes present at this moment so stale data is not taken as the first
			// read reply.
			while(m_input.available() > 0){
				int size = m_input.available();
				byte temp[] = new byte[size];
				m_input.read(temp, 0, size);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	public void disconnect(){
		// Each close has its own try so one failure does not skip the rest; a field is nulled only
		// if its close succeeded.
		try {m_br.close(); m_br=null;} catch (Exception e) {}
		try {m_input.close(); m_input=null;} catch (Exception e) {}
		try {m_output.close(); m_output=null;} catch (Exception e) {}
		try {m_socket.close(); m_socket=null;} catch (Exception e) {}
		Conected = false;
	}
	
	public boolean writeS32(Integer addr, Integer dat){
		ByteBuffer bb = ByteBuffer.allocate(Integer.SIZE / Byte.SIZE); // Intのバイト数
		bb.order(ByteOrder.LITTLE_ENDIAN);
		// Four little-endian bytes, e.g. 0x12345678 goes out as 78 56 34 12.
		byte[] data = bb.putInt(dat).array();
		return write(addr,data,data.length);
	}
	public boolean writeU32(Integer addr, Long dat){
		// Values above the unsigned 32-bit range or below the int range are rejected and nothing
		// is sent.
		if(dat > 4294967295L || dat < Integer.MIN_VALUE){
			CRobotUtil.Log(TAG, "write unsigned int size over error");
			return false;
		}
		ByteBuffer bb = ByteBuffer.allocate(Long.SIZE / Byte.SIZE); // Longのバイト数を格納
		bb.order(ByteOrder.LITTLE_ENDIAN);
		byte[] data = bb.putLong(dat).array();
		// Only the first four of the eight little-endian bytes are sent, which are the low 32
		// bits: 4294967295 sends ff ff ff ff and -1 sends the same.
		return write(addr,data,Integer.SIZE/Byte.SIZE);
	}
	public boolean writeS16(Integer addr, Integer dat){
		ByteBuffer bb = ByteBuffer.allocate(Integer.SIZE / Byte.SIZE); // Intのバイト数
		bb.order(ByteOrder.LITTLE_ENDIAN);
		byte[] data = bb.putInt(dat).array();
		// Sends the first two little-endian bytes, the low 16 bits, so -2 (0xfffffffe) sends fe
		// ff.
		return write(addr,data,Short.SIZE/Byte.SIZE);
	}
	public boolean writeS16(Integer addr, short[] dat, Integer size){
		// The output holds size*2 bytes, each short written low byte first in array order.
		byte[] senddata = new byte[size*2];
		int cnt = 0;
		for(short v : dat){
			ByteBuffer bb = ByteBuffer.allocate(Short.SIZE / Byte.SIZE); // Shortのバイト数
			bb.order(ByteOrder.LITTLE_ENDIAN);
			byte[] data = bb.putShort(v).array();
			senddata[cnt++] = data[0];
			senddata[cnt++] = data[1];
		}
		return write(addr,senddata,senddata.length);
	}
	public boolean writeU16(Integer addr, Integer dat){
		// Values above the unsigned 16-bit range or below the short range are rejected and nothing
		// is sent.
		if(dat > 65535 || dat < Short.MIN_VALUE){
			CRobotUtil.Log(TAG, "write unsigned short size over error");
			return false;
		}
		ByteBuffer bb = ByteBuffer.allocate(Integer.SIZE / Byte.SIZE); // Intのバイト数
		bb.order(ByteOrder.LITTLE_ENDIAN);
		byte[] data = bb.putInt(dat).array();
		// Low 16 bits only, so 65535 sends ff ff.
		return write(addr,data,Short.SIZE/Byte.SIZE);
	}
	public boolean writeS8(Integer addr, Integer dat){
		ByteBuffer bb = ByteBuffer.allocate(Integer.SIZE / Byte.SIZE); // Intのバイト数
		bb.order(ByteOrder.LITTLE_ENDIAN);
		byte[] data = bb.putInt(dat).array();
		// Only the lowest byte goes out, so 0x1ff sends ff.
		return write(addr,data,1);
	}
	public boolean writeU8(Integer addr, Integer dat){
		ByteBuffer bb = ByteBuffer.allocate(Integer.SIZE / Byte.SIZE); // Intのバイト数
		bb.order(ByteOrder.LITTLE_ENDIAN);
		byte[] data = bb.putInt(dat).array();
		return write(addr,data,1);
	}
	public boolean writeU8(Integer addr, byte[] dat, Integer size){
		return write(addr,dat,size);
	}
	
	public Integer readS32(Integer addr){
		Byte[] data = read(addr,Integer.SIZE / Byte.SIZE);
		if(data == null){
			return null;
		}else{
			
			// Unboxes the reply so ByteBuffer can decode it.
			byte[] bdata = new byte[data.length];
			for(int i = 0; i < data.length; i++){
				bdata[i] = data[i];
			}
			
			ByteBuffer bb = ByteBuffer.wrap(bdata);
			bb.order(ByteOrder.LITTLE_ENDIAN);
			// A reply of 78 56 34 12 decodes to 0x12345678.
			return bb.getInt();

		}
	}
	
	//Java doesn't have unsigned int. Convert to Long.
	public Long readU32(Integer addr){
		Integer value = readS32(addr);
		if(value == null)
			return null;
		else if (value >= 0 ){
			return (long)value;
		}else{
			// Adding 2^32 maps a negative signed value back to unsigned, e.g. -1 becomes
			// 4294967295.
			return 0x100000000L + (long)value;
		}
	}
	
	public Short readS16(Integer addr){
		Byte[] data = read(addr,Short.SIZE / Byte.SIZE);
		
		if(data == null){
			return null;
		}else{
			
			byte[] bdata = new byte[data.length];
			for(int i = 0; i < data.length; i++){
				bdata[i] = data[i];
			}
			
			ByteBuffer bb = ByteBuffer.wrap(bdata);
			bb.order(ByteOrder.LITTLE_ENDIAN);
			return bb.getShort();
			
		}
	}
	
	public Short[] readS16(Integer addr,Integer size){
		// One request fetches size*2 bytes; element i is built from bytes 2i (low) and 2i+1
		// (high).
		Byte[] data = read(addr,size*((Short.SIZE / Byte.SIZE)));
		
		if(data == null){
			return null;
		}else{
			Short[] sdata = new Short[size];
			for(int i=0; i<size;i++){
				byte[] bdata = new byte[2];
				bdata[0] = data[i*2];
				bdata[1] = data[i*2+1];
				
				ByteBuffer bb = ByteBuffer.wrap(bdata);
				bb.order(ByteOrder.LITTLE_ENDIAN);
				sdata[i] = bb.getShort();
			}
			return sdata;
		}
	}
	
	public Integer readU16(Integer addr){
		Short value = readS16(addr);
		if(value == null)
			return null;
		else if (value >= 0 ){
			return (int)value;
		}else{
			// Adding 2^16 maps negatives back, e.g. -1 becomes 65535.
			return 0x10000 + value;
		}
	}
	public Character readS8(Integer addr){
		Byte[] data = read(addr,1);
		
		if(data == null){
			return null;
		}else{
			return new Character((char)(byte)data[0]);
		}
	}
	public Byte readU8(Integer addr){
		Byte[] data = read(addr,1);
		
		if(data == null){
			return null;
		}else{
			// Returned as a signed Byte, so a device value of 0xff comes back as -1.
			return data[0];
		}
	}
	public Byte[] readU8(Integer addr, Integer size){
		Byte[] data = read(addr, size);
		
		if(data == null){
			return null;
		}else{
			Byte[] values = new Byte[size];
			for(int i=0; i<data.length; i++){
				values[i] = data[i];
			}
			return values;
		}
	}
	
	synchronized public boolean write(Integer addr, byte[] data, Integer size){
		// The address becomes at least four lowercase hex digits, e.g. 26 becomes "001a".
		String addrstr = String.format("%1$04x", addr);
		String cmd = "w " + addrstr;
		// An empty array is rejected before anything is sent.
		if(data.length <= 0){
			CRobotUtil.Log(TAG, "write error : Cmd Send Error");
			return false;
		}
		
		for(int i=0;i<size;i++){
			// Only the first size bytes are sent, and each negative byte formats as its unsigned
			// value: write(0x1a, {0x05, -1}, 2) sends "w 001a 05 ff\n".
			cmd += " " + String.format("%1$02x", data[i]);
		}
		cmd += ENDDEL;
		byte[] cmdbytes = cmd.getBytes();
		try {
			m_output.write(cmdbytes);
		} catch (Exception e) {
			e.printStackTrace();
			CRobotUtil.Log(TAG, "write error : Cmd Send Error");
			return false; 
		}      
		return true;
	}

	synchronized private Byte[] read(Integer addr, Integer size) {

	    String addrstr = String.format("%1$04x", addr);
	    String sizestr = String.valueOf(size);
	    
	    // The count is decimal while the address is hex, e.g. read(0x1a, 2) sends "R 001a 2\n".
	    byte[] cmd = ("R " + addrstr + " " + sizestr + ENDDEL).getBytes();
	    
		try {
			m_output.write(cmd);
		} catch (Exception e) {
			e.printStackTrace();
			CRobotUtil.Log(TAG, "read error : Cmd Send Error");
			return null;
		}
	    // The caller waits here while holding the instance lock, so other transfers block until
	    // the reply or the timeout.
	    String rcv = ReadLineWithTimeout(Timeout_msec);
	    
	    if(rcv == null){
	    	//Timeout
			CRobotUtil.Log(TAG, "read error : Read data is null");
	    	return null;
	    }else{
			// At least size+2 space-separated tokens are required; the first must contain the
			// address text and the next size tokens are the data, with later tokens ignored.
			String[] strs = rcv.split(" ");
			
			if(strs.length < size + 2){
				try {
					m_input.reset();
				} catch (Exception e) {
					e.printStackTrace();
				}
				CRobotUtil.Log(TAG, "read error : Short read data");
				return null;
			}

			// A containment test, not equality, so a first token such as "r001a" is also accepted.
			if(strs[0].indexOf(addrstr) < 0){
				CRobotUtil.Log(TAG, "read error : Different address");
				return null;
			}
			
			//Parse data
			Byte[] data = new Byte[size];
			for(int i = 0; i < size; i++){
				// Each token is read as base 16 and cut to its low byte, so "ff" becomes -1.
				int num = Integer.parseInt(strs[i+1], 16);
				data[i] = (byte)num;
			}
			return data;
	    }
	}
	
	/**
	 * Polls available() in a loop, appending chunks until the text holds a newline, and returns
	 * everything read, including the newline and anything received after it in the same chunk.
	 */
	private String ReadLineWithTimeout(long timeout_msec){
		String rcvstr = "";
		Date starttime = new Date();

		try{
			while(true){//Timeout loop
				if(m_input.available() > 0){
					int size = m_input.available();
					byte temp[] = new byte[size];
					int rcvsize = m_input.read(temp, 0, size);
					if(rcvsize > 0){
						// Each chunk is decoded from UTF-8 on its own.
						rcvstr += new String(temp,"UTF-8");
					}
					
					if(rcvstr.indexOf(ENDDEL) >= 0)
						return rcvstr;
					
					//Success receive data
					starttime = new Date();
				}else{
					Date endtime = new Date();
					long spanmsec = endtime.getTime() - starttime.getTime(); //msec
					if(spanmsec > timeout_msec){
						CRobotUtil.Log(TAG, "read timeout");
						return null;
					}
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
			CRobotUtil.Log(TAG, "read timeout");
			return null;
		}
	}
	
}
