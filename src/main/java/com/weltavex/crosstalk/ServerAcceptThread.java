/*
 * Listens on port 4545 for the other end of a link and runs its AudioSession on a fixed pool of
 * threads. The constructor opens the server socket; on failure it shuts the pool down and throws a
 * CrosstalkException with code -1. run accepts a single connection and hands its session to the
 * pool. It then closes the listening socket and calls shutdownNow on the pool, on both the success
 * and the error path.
 */
package com.weltavex.crosstalk;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ServerAcceptThread extends Thread {
	
	private ServerSocket serverSocket = null;
	private Handler handler = null;
	private Context context = null;
	private final int maxConnections = 10;
	private final ThreadPoolExecutor pool; 

	
	
	public ServerAcceptThread(Context context, Handler handler) throws CrosstalkException	{
		// Core and maximum size are equal, so the pool never grows past ten threads; the queue is
		// unbounded.
		pool = new ThreadPoolExecutor(maxConnections,maxConnections,10,TimeUnit.SECONDS,new LinkedBlockingQueue<Runnable>());
		this.context = context;

		try {
			serverSocket = new ServerSocket(4545);
			this.handler = handler;
			Log.d("crosstalk","Socket Started");
		} catch (IOException e) {
			Log.d("TAG","Unable to create a server socket.");
			e.printStackTrace();
			pool.shutdownNow();
			throw new CrosstalkException(-1, e.toString());
		}
	}
	
	@Override
	public void run() {
		try {
			Log.d("crosstalk","Launching the Server I/O handler.");
			AudioSession streamHandler = new AudioSession(context,serverSocket.accept(),handler,null,false);
			pool.execute(streamHandler);
		} catch (IOException e) {
			try {
				// Closes the listener only if still open, because the code after this block
				// repeats the same cleanup.
				if((serverSocket!=null) && (!serverSocket.isClosed())) {
					serverSocket.close();
				}
			} catch (IOException ioe) {
				e.printStackTrace();
			}
			pool.shutdownNow();
			Log.d("crosstalk","Pool shutdown complete on IOError.");
		}
		try {
			if((serverSocket!=null) && (!serverSocket.isClosed())) {
				serverSocket.close();
			}
		} catch (IOException e) {
		}
		pool.shutdownNow();
		Log.d("crosstalk","Pool shutdown complete on thread death.");
	}
}
