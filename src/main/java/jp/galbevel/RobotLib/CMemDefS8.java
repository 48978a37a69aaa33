package jp.galbevel.RobotLib;

/**Access to S8 data.
 * 
 * 固定幅8bit(int型代入)データアクセスクラス
 *
 */

public class CMemDefS8 {
	public int address = 0;
	private CRobotSock m_sock;
	
	/**
	 * Holds one fixed address. Every get and set makes a fresh call on the shared socket, and
	 * nothing is cached here.
	 */
	public CMemDefS8(CRobotSock sock, int address) {
		this.address = address;
		this.m_sock = sock;
	}

	/**read S8 data(fixed bit len).
	 * 
	 * @return data
	 */
	public Character get(){
		return m_sock.readS8(address);
	}
	/**send S8 data(fixed bit len).
	 * 
	 * @param val data
	 * @return boolean
	 */
	public boolean set(int val){
		return m_sock.writeS8(address, val);
	}
	
}
