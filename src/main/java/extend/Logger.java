package extend;

import common.BufferUtil;

public class Logger {

	/**
	 * The buffer is shared, so concurrent calls can interleave.
	 */
	private static StringBuffer buffer = new StringBuffer();
	
	public static void log(String info) {
		buffer.setLength(0);
		buffer.append("[").append(BufferUtil.getTimeString()).append("] ").append(info); 
		System.out.println(buffer.toString());	
	}
}
