package net.zensalor.android.yapp.service;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.TeeOutputStream;

/**
 * A loopback HTTP proxy for the player. A request for "/<url>" fetches <url>, streams it to the
 * client and writes a copy to the cache file. Requests are served one at a time on its own thread.
 */
public class StreamProxy implements Runnable {
	private static final String TAG = "StreamProxy";

	private String mCacheFilePath;
	private ServerSocket mServerSocket;
	private Thread mThread;
	private volatile Socket mClient;

	public void init(String cacheFilePath) {
		mCacheFilePath = cacheFilePath;
		try {
			// Port 0 picks a free port, read back through getPort.
			mServerSocket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		} catch (IOException e) {
			Log.e(TAG, "Could not open the proxy socket", e);
		}
	}

	public int getPort() {
		return mServerSocket.getLocalPort();
	}

	public void start() {
		mThread = new Thread(this, TAG);
		mThread.start();
	}

	/**
	 * Closing the sockets ends the accept loop and any transfer in progress.
	 */
	public void stop() {
		IOUtils.closeQuietly(mServerSocket);
		IOUtils.closeQuietly(mClient);
		mThread.interrupt();
	}

	@Override
	public void run() {
		while (!mServerSocket.isClosed()) {
			try {
				mClient = mServerSocket.accept();
				processRequest(mClient);
			} catch (IOException e) {
				Log.e(TAG, "Proxy request ended", e);
			} finally {
				IOUtils.closeQuietly(mClient);
			}
		}
	}

	private void processRequest(Socket client) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), "US-ASCII"));
		// e.g. "GET /http://example.com/ep12.mp3 HTTP/1.1" asks for http://example.com/ep12.mp3
		String requestLine = reader.readLine();
		if (requestLine == null || requestLine.indexOf(" /") < 0) {
			return;
		}
		String target = requestLine.substring(requestLine.indexOf(" /") + 2);
		if (target.lastIndexOf(' ') >= 0) {
			target = target.substring(0, target.lastIndexOf(' '));
		}

		HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
		InputStream in = null;
		OutputStream cache = null;
		try {
			in = connection.getInputStream();
			cache = new FileOutputStream(mCacheFilePath);
			OutputStream out = client.getOutputStream();

			StringBuilder headers = new StringBuilder("HTTP/1.0 200 OK\r\n");
			if (connection.getContentType() != null) {
				headers.append("Content-Type: ").append(connection.getContentType()).append("\r\n");
			}
			if (connection.getHeaderField("Content-Length") != null) {
				headers.append("Content-Length: ").append(connection.getHeaderField("Content-Length")).append("\r\n");
			}
			headers.append("\r\n");
			out.write(headers.toString().getBytes("US-ASCII"));

			// Each chunk goes to the player and to the cache file.
			IOUtils.copy(in, new TeeOutputStream(out, cache));
			out.flush();
		} finally {
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(cache);
			connection.disconnect();
		}
	}
}
