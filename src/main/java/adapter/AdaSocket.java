/*
 * Wraps TCP sockets in two ways. An instance keeps one connection open and exposes its data
 * streams for the caller's own framing. The static connect does a single exchange and records the
 * cause of any failure in a static error code.
 */
package adapter;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public class AdaSocket {
	private DataOutputStream dos;
	private DataInputStream dis;
	private Socket socket;

	/**
	 * Shared by all calls and never cleared on success, so it is meaningful only right after
	 * connect returned null.
	 */
	private static int errorCode;

	public static final int Error_Security = 1, Error_IO = 2;
	public static final int ReceiveBufferSize = 64 * 1024, SendBufferSize = 64 * 1024;

	/**
	 * Exceptions propagate to the caller; buffer sizes are hints to the OS, and no-delay sends
	 * small writes immediately.
	 */
	public AdaSocket(String address, int port) throws SecurityException, IOException {
		socket = new Socket(InetAddress.getByName(address), port);
		socket.setSendBufferSize(SendBufferSize);
		socket.setReceiveBufferSize(ReceiveBufferSize);
		socket.setTcpNoDelay(true);
		dos = new DataOutputStream(socket.getOutputStream());
		dis = new DataInputStream(socket.getInputStream());
	}

	/**
	 * One request: sends a length-prefixed payload and reads a length-prefixed reply. Returns null
	 * on connect, send, reply or close failure; timeOut is not applied.
	 */
	public static byte[] connect(String host, int port, int timeOut, byte[] content) {
		Socket socket;
		try {
			socket = new Socket(InetAddress.getByName(host), port);
			socket.setTcpNoDelay(true);
		} catch (SecurityException e) {
			errorCode = Error_Security;
			return null;
		} catch (IOException e) {
			errorCode = Error_IO;
			return null;
		}

		// ret first holds the request and is then replaced by the reply.
		byte[] ret = content;

		try {
			DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
			dos.writeInt(ret.length);
			dos.write(ret);
			dos.flush();

			DataInputStream dis = new DataInputStream(socket.getInputStream());
			ret = readBytes(dis, dis.readInt());
		} catch (Exception e) {
			errorCode = Error_IO;
			ret = null;
		}

		// A failure while closing discards a reply that had already been read.
		try {
			socket.close();
		} catch (IOException e) {
			errorCode = Error_IO;
			ret = null;
		}

		return ret;
	}

	public static int getErrorCode() {
		return errorCode;
	}

	/**
	 * Loops because read may return fewer bytes than asked. Example: length 100000 reads at most
	 * 65536, then 34464. Zero yields an empty array.
	 */
	private static byte[] readBytes(DataInputStream dis, int length) throws IOException {
		if (length < 0) throw new IOException("Invalid length: " + length);
		int chunkSize = Math.min(length, ReceiveBufferSize);
		ByteArrayOutputStream bos = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		while (length > 0) {
			int n = dis.read(chunk, 0, Math.min(length, chunk.length));
			if (n < 0) throw new EOFException();
			bos.write(chunk, 0, n);
			length -= n;
		}
		return bos.toByteArray();
	}

	/**
	 * If close throws, the fields are not nulled.
	 */
	public void close() {
		try {
			socket.close();
			dos = null;
			dis = null;
			socket = null;
		} catch (Exception e) {}
	}

	public DataInputStream getInputStream() {
		return dis;
	}

	public DataOutputStream getOutputStream() {
		return dos;
	}
}
