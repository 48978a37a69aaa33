package jp.galbevel.RobotLib;

/**U32 data access class.<br>
 * 
 * 固定幅32bitデータアクセスクラス<br>
 *
 */
public class CMemDefU32 {
	public int address = 0;
	private CRobotSock m_sock;
	public CMemDefU32(CRobotSock sock, int address) {
		this.address = address;
		this.m_sock = sock;
	}

	/**read U32 data(fixed bit len).
	 * 
	 * @return data
	 */
	public Long get(){
		// Long holds the whole unsigned 32-bit range, 0 to 4294967295, which an int could not.
		return m_sock.readU32(address);
	}
	/**send U32 data(fixed bit len).
	 * 
	 * @param val data
	 * @return boolean
	 */
	public boolean set(long val){
		return m_sock.writeU32(address, val);
	}
}
