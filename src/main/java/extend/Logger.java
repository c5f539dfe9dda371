package extend;

import common.BufferUtil;

public class Logger {

	/**
	 * The buffer is shared, so calls take turns.
	 */
	private static StringBuffer buffer = new StringBuffer();
	
	public static synchronized void log(String info) {
		buffer.setLength(0);
		buffer.append("[").append(BufferUtil.getTimeString()).append("] ").append(info); 
		System.out.println(buffer.toString());	
	}
}
