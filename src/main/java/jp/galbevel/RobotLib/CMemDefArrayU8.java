package jp.galbevel.RobotLib;

/**U8 data access class.<br>
 * 固定幅8bit(int型代入)データアクセスクラス
 *
 */
public class CMemDefArrayU8 {
	public int address = 0;
	private CRobotSock m_sock;
	public int length = 0;
	public CMemDefArrayU8(CRobotSock sock, int address, int length) {
		this.address = address;
		this.m_sock = sock;
		this.length = length;
	}

	/**read U8 data(fixed bit len).
	 * 
	 * @return data
	 */
	public Byte[] get(){
		return m_sock.readU8(address,length);
	}
	/**send U8 data(fixed bit len).
	 * 
	 * @param val data
	 * @return boolean
	 */
	public boolean set(byte[] val){
		// An array longer than the declared length is refused before any socket call. Shorter
		// arrays are accepted.
		if(val.length > length)
			return false;
		// Only val.length bytes are requested, not the full declared length.
		return m_sock.writeU8(address, val, val.length);
	}
	/**get U8 data (fixed bit len)
	 * @param idx index
	 * @return data
	 */
	public Byte get(Integer idx){
		// Each element takes one byte, so index 5 of an array at 0x00A2 reads address 0x00A7.
		return m_sock.readU8(address+idx);
	}
	/**set U8 data (fixed bit len)
	 * 
	 * @param val data
	 * @param idx index
	 * @return boolean
	 */
	public boolean set(int val,int idx){
		return m_sock.writeU8(address+idx, val);
	}
}
