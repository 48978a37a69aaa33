package jp.galbevel.RobotLib;

/**U16 data access class.<br>
 * 固定幅16bitデータアクセスクラス
 *
 */
public class CMemDefU16 {
	public int address = 0;
	private CRobotSock m_sock; 
	public CMemDefU16(CRobotSock sock, int address) {
		this.address = address;
		this.m_sock = sock;
	}

	/**read U16 data(fixed bit len).
	 * 
	 * read fixed bit len data.
	 * 
	 * @return data
	 */
	public Integer get(){
		// Integer holds the whole unsigned 16-bit range, 0 to 65535, which a Short could not.
		return m_sock.readU16(address);
	}
	/**send U16 data(fixed bit len).
	 * 
	 * @param val data
	 * @return boolean
	 */
	public boolean set(int val){
		return m_sock.writeU16(address, val);
	}
}
