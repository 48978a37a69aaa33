package jp.galbevel.RobotLib;

/**Access to S16 data.
 * 固定幅16bitデータアクセスクラス
 *
 */

public class CMemDefArrayS16 {
	public int address = 0;
	private CRobotSock m_sock;
	public int length = 0;
	public CMemDefArrayS16(CRobotSock sock, int address, int length) {
		this.address = address;
		this.m_sock = sock;
		this.length = length;
	}

	/**read S16 data(fixed bit len).
	 * 
	 * @return data
	 */
	public Short[] get(){
		return m_sock.readS16(address,length);
	}
	/**send S16 data(fixed bit len).
	 * 
	 * @param val data
	 * @return boolean
	 */
	public boolean set(short[] val){
		// An array longer than the declared length is refused before any socket call. A shorter
		// array writes its own values only.
		if(val.length > length)
			return false;
		return m_sock.writeS16(address, val, val.length);
	}
	/**get S16 data (fixed bit len)
	 * @param idx index
	 * @return data
	 */
	public Short get(Integer idx){
		// Each element takes two bytes, so index 3 of an array at 0x0A00 reads address 0x0A06.
		return m_sock.readS16(address+idx*2);
	}
	/**set S16 data (fixed bit len)
	 * 
	 * @param val data
	 * @param idx index
	 * @return boolean
	 */
	public boolean set(int val,int idx){
		return m_sock.writeS16(address+idx*2, val);
	}
}
