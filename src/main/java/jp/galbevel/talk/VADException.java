/*
 * Checked exception that keeps its message, error number and type in its own fields; the message
 * is not passed to super, so getMessage() returns null and getErrorMessage() must be used.
 */
package jp.galbevel.talk;

public class VADException extends Exception {
	int no;
	String message;
	String type;

	public VADException(){
		super();
	}
	
	public VADException(String message){
		this.message = message;
	}

	public VADException(String message, int no, String type){
		this.message = message;
		this.no      = no;
		this.type    = type;
	}

	public String getType(){
		return type;
	}
	
	public int getErrorNo(){
		return no;
	}

	public String getErrorMessage(){
		return message;
	}
}
