/*
 * Opens the client end of a link: run binds a socket to any local port, connects to the group
 * owner's port 4545 with a five-second timeout, and starts an AudioSession on a new thread with
 * this thread's Context and Handler.
 */
package com.weltavex.crosstalk;

import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class ClientConnectThread extends Thread {
	
	private Context context = null;
	private Handler handler = null;
	private Socket socket = null;
	private InetAddress groupOwnerAddress = null;
	private AudioSession streamHandler;
	
	public ClientConnectThread(Context context, Handler handler, InetAddress groupOwnerAddress)	{
		this.context = context;
		this.handler = handler;
		this.groupOwnerAddress = groupOwnerAddress;
	}
	
	@Override
	public void run() {
        socket = new Socket();
        try {
            socket.bind(null);
            socket.connect((new InetSocketAddress(groupOwnerAddress.getHostAddress(), 4545)), 5000);
            streamHandler = new AudioSession(this.context, socket, handler, this.groupOwnerAddress, true);
            Thread audio = new Thread(streamHandler);
            audio.start();
        } catch (IOException e) {
        	// A failed connect or a failure creating the session's files closes the socket; no
        	// message reaches the Handler on this path.
        	e.printStackTrace();
        	try {
				socket.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
        }
	}
}
