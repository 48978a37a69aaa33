package jp.galbevel.RobotLib;

/**Access to S32 data.
 * 固定幅32bitデータアクセスクラス 
 *
 */

public class CMemDefS32 {
	public int address = 0;
	private CRobotSock m_sock;
	/**
	 * Holds one fixed address. Every get and set makes a fresh call on the shared socket, and
	 * nothing is cached here.
	 */
	public CMemDefS32(CRobotSock sock, int address) {
		this.address = address;
		this.m_sock = sock;
	}

	/**read S32 data(fixed bit len).
	 * 
	 * @return data
	 */
	public Integer get(){
		return m_sock.readS32(address);
	}
	/**send S32 data(fixed bit len).
	 * 
	 * @param val data
	 * @return boolean
	 */
	public boolean set(int val){
		return m_sock.writeS32(address, val);
	}
	
}
