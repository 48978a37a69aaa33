package jp.galbevel.RobotLib;

/**固定幅8bit(int型代入)データアクセスクラス
 *
 */
public class CMemDefU8 {
	public int address = 0;
	private CRobotSock m_sock;
	/**
	 * Holds one fixed address. Every get and set makes a fresh call on the shared socket, and
	 * nothing is cached here.
	 */
	public CMemDefU8(CRobotSock sock, int address) {
		this.address = address;
		this.m_sock = sock;
	}
	
	/**read U8 data(fixed bit len).
	 * 
	 * read fixed bit len data.
	 * 
	 * @return data
	 */
	public Byte get(){
		return m_sock.readU8(address);
	}
	/**send U8 data(fixed bit len).
	 * 
	 * @param val data
	 * @return boolean
	 */
	public boolean set(int val){
		return m_sock.writeU8(address, val);
	}
	
	
}
