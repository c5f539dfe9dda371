/*
 * Downloads one HTTP resource on a worker thread that the constructor starts. Callers post
 * requests through the volatile type field and poll for results. getContentSize opens the
 * connection and reads the length, download then reads exactly that many bytes from the same
 * connection, and close cancels and stops the worker. Results stay at State_Doing until the worker
 * stores a size, content or State_Error. The nested Downloader does the blocking HTTP work and
 * keeps the connection between the two steps.
 */
package adapter;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URL;

public final class AdaDownloader implements Runnable {
    /**
     * Holds one connection across getContentSize and download; download needs the connection and
     * cSize left by a successful getContentSize.
     */
    private static class Downloader {
        private HttpURLConnection connection;
        private InputStream is;

        private String args;
        private boolean post;
        private String httpURL;
        private int cSize;
        /**
         * Volatile so other threads can poll progress while download is filling it.
         */
        private volatile int rSize;
        private Proxy proxy;

	/**
	 * The proxy is chosen once, at construction.
	 */
	public Downloader(String URL) {
            httpURL = URL;
            proxy = detectProxy();
        }

        /**
         * Disconnects and closes the stream; harmless when nothing is open.
         */
        public void cancel() {
            if (connection != null) {
                connection.disconnect();
            }
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
	        is = null;
            }
        }

	/**
	 * Reads exactly cSize bytes in chunks of at most 8192, so 20000 bytes arrive as 8192, 8192 and
	 * 3616. A stream that ends early, or any other failure, disconnects and returns null; the
	 * stream is closed either way.
	 */
	public byte[] download() {
            try {
                is = connection.getInputStream();
		rSize = 0;
                final ByteArrayOutputStream content = new ByteArrayOutputStream(Math.min(cSize, 8192));
                final byte[] buffer = new byte[8192];
                int read;
		while (rSize < cSize) {
			if ((read = is.read(buffer, 0, Math.min(buffer.length, cSize - rSize))) < 0) {
                            throw new EOFException();
                        }
                        content.write(buffer, 0, read);
                        rSize += read;
                }
                return content.toByteArray();
            } catch (Exception e) {
                if (connection != null) {
                    connection.disconnect();
                }
                return null;
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                    }
                    is = null;
		}
            }
        }

        /**
         * Builds and sends the request, then returns the body length. For GET, args are added to
         * the query, joined with & when the URL already has one. Only a 200 response with a known
         * length returns that length; another status, a length of -1 or an exception disconnects
         * and returns State_Error.
         */
        public int getContentSize() {
            /*process get args*/
            if (!post && args != null && args.length() > 0) {
                if (httpURL.lastIndexOf("?") == -1) {
			httpURL += "?" + args;
                } else {
			httpURL += "&" + args;
                }
            }

            try {
		if (proxy != null) {
			final URL url = new URL(httpURL);
			connection = (HttpURLConnection)url.openConnection(proxy);
                } else {
			final URL url = new URL(httpURL);
			connection = (HttpURLConnection)url.openConnection();
                }

                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Asks for an unencoded body, so the reported length matches the bytes download
                // will read.
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		connection.setUseCaches(false);
                connection.setDoInput(true);

		// POST sends args as a UTF-8 form body; with no args, even a POST request goes out as GET.
		if (post && args != null && args.length() > 0) {
                        final byte[] buffer = args.getBytes("utf-8");
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Length", String.valueOf(buffer.length));
                        connection.connect();

			final OutputStream out = connection.getOutputStream();
			out.write(buffer);
			out.close();
                } else {
			connection.setRequestMethod("GET");
                        connection.connect();
                }

		if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
			cSize = connection.getContentLength();
    			if (cSize != -1) {
    				return cSize;
    			}
    	        }
                throw new RuntimeException();
            } catch (Exception e) {
    		if (connection != null) {
    			connection.disconnect();
                }
    		return State_Error;
            }
        }

        public int getReceiveSize() {
            return rSize;
        }

        public void setRequest(String args, boolean post) {
            this.args = args;
            this.post = post;
        }
    }

    /**
     * Negative sentinels, so they cannot be mistaken for a byte count.
     */
    public static final int State_Doing = -2;
    public static final int State_Error = -1;
    public static final int State_Unknown = -3;

    /**
     * Cleared by close; the worker checks it before waiting for each request.
     */
    private boolean running = true;
    private Downloader downloader;
    private Thread thread;
    private volatile byte[] content;
    /**
     * type is the single pending request: 0 none, 1 size, 2 download, any other value stop. A
     * request written before the worker takes the previous one replaces it.
     */
    private volatile int type, cSize = State_Unknown;
    /**
     * Only guards against starting a second download while one runs; progress is read from the
     * Downloader instead.
     */
    private volatile int rSize = State_Unknown;

    public AdaDownloader(String httpURL) {
        // Redirect following is a global HttpURLConnection setting, so this applies to every
        // connection.
        HttpURLConnection.setFollowRedirects(true);
        downloader = new Downloader(httpURL);
        thread = new Thread(this);
	thread.start();

        System.out.println("create connect");
    }

    /**
     * Returns an HTTP proxy only on an available mobile connection that has a default proxy host;
     * otherwise it returns null and connections go direct.
     */
    public static Proxy detectProxy() {
        ConnectivityManager manager = (ConnectivityManager)AdaResource.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info != null && info.isAvailable() && info.getType() == ConnectivityManager.TYPE_MOBILE) {
            final String hostname = android.net.Proxy.getDefaultHost();
        	if (hostname != null) {
            		final int port = android.net.Proxy.getDefaultPort();
			final SocketAddress address = new InetSocketAddress(hostname, port);
			return new Proxy(Proxy.Type.HTTP, address);
        	}
	}
        return null;
    }

    /**
     * Runs synchronously on the calling thread: sends the request to href, then closes the
     * connection without reading the body.
     */
    public static void httpNotify(String href) {
        HttpURLConnection.setFollowRedirects(true);
        final Downloader wget = new Downloader(href);
        wget.getContentSize();
        wget.cancel();
    }

    /**
     * Posts the stop request and interrupts the worker so a pending wait ends, then blocks until
     * the thread exits.
     */
    public void close() {
        type = 3;
        running = false;
        try {
            thread.interrupt();
            thread.join();
        } catch (Exception e) {
        }
    }

    /**
     * Ignored while a download is in progress.
     */
    public void download() {
        if (rSize != State_Doing) {
		type = 2;
                content = null;
                rSize = State_Doing;
            synchronized(this) {
                notify();
            }
        }
    }

    /**
     * Null until a download finishes, and null after a failed one.
     */
    public byte[] getContent() {
        return content;
    }

    /**
     * The first call posts the size request and returns State_Doing; later calls return
     * State_Doing until the worker stores the length or State_Error.
     */
    public int getContentSize() {
        if (cSize == State_Unknown) {
            type = 1;
            cSize = State_Doing;
            synchronized(this) {
                notify();
            }
        }
        return cSize;
    }

    /**
     * Bytes read so far by the current or last download.
     */
    public int getReceiveSize() {
        return downloader.getReceiveSize();
    }

    /**
     * Each request is kept in type until the worker takes it, and performs one action. Any type
     * other than 1 or 2 cancels and ends the thread.
     */
    public void run() {
        while(running) {
            int request;
            synchronized(this) {
                try {
                    // Waits until a request is posted; an interrupt from close ends the wait, and
                    // type is then read as close left it.
                    while (type == 0) {
                        wait();
                    }
                } catch (Exception e) {
                }
                request = type;
                // Cleared under the lock so each request is taken only once.
                type = 0;
            }

            switch(request) {
            case 1: cSize = downloader.getContentSize(); break;
            // rSize is written after content, so once it leaves State_Doing the content is ready
            // to read.
            case 2: content = downloader.download(); rSize = downloader.getReceiveSize(); break;
            default: downloader.cancel(); return;
            }
        }
    }

    /**
     * Must come before getContentSize, which is when args are applied to the request.
     */
    public void setRequest(String args, boolean post) {
        downloader.setRequest(args, post);
    }
}
