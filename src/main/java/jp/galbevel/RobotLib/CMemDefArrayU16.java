package jp.galbevel.RobotLib;

/**Access to U16 array data.
 * 固定幅16bitデータアクセスクラス
 *
 */
public class CMemDefArrayU16 {
	public int address = 0;
	private CRobotSock m_sock;
	public int length = 0;
	public CMemDefArrayU16(CRobotSock sock, int address, int length) {
		this.address = address;
		this.m_sock = sock;
		this.length = length;
	}

	/**get U16 data (fixed bit len)
	 * @param idx index
	 * @return data
	 */
	public Integer get(Integer idx){
		return m_sock.readU16(address+idx*2);
	}
	/**set U16 data (fixed bit len)
	 * 
	 * @param val data
	 * @param idx index
	 * @return boolean
	 */
	public boolean set(int val,int idx){
		return m_sock.writeU16(address+idx*2, val);
	}
}
