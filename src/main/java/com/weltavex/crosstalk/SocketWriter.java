/*
 * Tails a file that is still being written and copies it to a socket. At end of file, read returns
 * -1, so run() sleeps 20 ms and reads again, until close() clears running.
 */
package com.weltavex.crosstalk;

import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Sends the local recording, which keeps growing while it runs, to the peer.
 */
public class SocketWriter implements Runnable {
	private FileInputStream input;
	private Socket socket;
	private volatile boolean running = true;

	public SocketWriter(FileInputStream input, Socket socket) {
		this.input = input;
		this.socket = socket;
	}

	@Override
	public void run() {
		byte[] buffer = new byte[4096];
		try {
			OutputStream output = socket.getOutputStream();
			while(running) {
				int bytesIn = input.read(buffer);
				if(bytesIn > 0)
					output.write(buffer, 0, bytesIn);
				else
					Thread.sleep(20); // wait for the recording to grow
			}
		} catch (IOException | InterruptedException e) {
			Log.d("crosstalk", "SocketWriter stopped: "+e);
		}
	}

	/**
	 * After the input is closed, the next read throws an IOException, which also ends run()
	 * through its catch; the socket itself is left open.
	 */
	public void close() {
		running = false;
		try {
			input.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
