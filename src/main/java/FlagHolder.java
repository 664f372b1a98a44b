/**
 * Stores one byte in a static field shared by every instance.
 */
public class FlagHolder {
	public static byte flag;
	
	public void setFlag(byte s) {
		flag = s;
	}
	
	public byte getFlag() {
		return flag;
	}
}
