package jp.galbevel.RobotLib;

/**固定幅16bitデータアクセスクラス
 *
 */
public class CMemDefS16 {
	public int address = 0;
	private CRobotSock m_sock; 
	/**
	 * Holds one fixed address. Every get and set makes a fresh call on the shared socket, and
	 * nothing is cached here.
	 */
	public CMemDefS16(CRobotSock sock, int address) {
		this.address = address;
		this.m_sock = sock;
	}

	/**read S16 data(fixed bit len).
	 * 
	 * read fixed bit len data.
	 * 
	 * @return data
	 */
	public Short get(){
		return m_sock.readS16(address);
	}
	/**send S16 data(fixed bit len).
	 * 
	 * @param val data
	 * @return boolean
	 */
	public boolean set(int val){
		return m_sock.writeS16(address, val);
	}
}
