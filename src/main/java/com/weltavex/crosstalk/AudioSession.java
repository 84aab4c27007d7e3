/*
 * Runs one audio link with a peer over a connected TCP socket. run() first calls handshake(),
 * which swaps version codes, Wi-Fi MAC addresses, sample rates and round-trip timings. It then
 * loops, reading the peer's 16-bit samples into buffer, tracking their RMS level in amplitude and
 * appending them to the .raw3 file. Construction builds a timestamped base path and opens two
 * files, each started with a WAV header: peerWriter for received audio, and ownWriter, handed out
 * by getWriter, for local audio. Session progress and its end go to the Handler as messages, and
 * closeStreams stops the loop by clearing running and closing the socket and files.
 */
package com.weltavex.crosstalk;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

public class AudioSession implements Runnable {
	private Socket socket = null;
	private Handler handler = null;
	/**
	 * Cleared by closeStreams or after a read error on an open socket; the receive loop checks it
	 * once per buffer.
	 */
	private boolean running = true;
	private byte[] buffer = null;
	/**
	 * Length of the peer's MAC address as announced in handshake; it must fit in buffer or the
	 * handshake fails.
	 */
	private int bytesInBuffer = 0;
	private String basePath = null;
	private InputStream input = null;
	private OutputStream output = null;
	/**
	 * RMS of the last received buffer in raw 16-bit units, from 0 up to 32768; getAmplitude
	 * truncates it to an int.
	 */
	private double amplitude = 0;
	private File ownFile = null;
	private File peerFile = null;
	private DataOutputStream peerWriter = null;
	private DataOutputStream ownWriter = null;
	private FileInputStream playbackStream = null;
	private int sampleRate = 0;
	private long startTime = 0;
	private long latency = 0;
	private Thread playbackThread = null;
	private String macAddress = null;
	private Context context = null;
  	private AudioMixer fileRecorder = null;
	/**
	 * Set only by startPlayback; run closes it at the end when present.
	 */
	private SocketWriter playback = null;
	
	/**
	 * Sends the int as four bytes, least significant first. OutputStream.write keeps only the low
	 * 8 bits of each shifted value, so 0x01020304 goes out as 04 03 02 01, which readInt on the
	 * peer reassembles.
	 */
	private void writeInt(int data) throws IOException {
		for(int i=0;i<4;i++) {
			output.write(data>>(i*8));
		}
	}
	
	private void writeLong(long data) throws IOException {
		for(int i=0;i<8;i++) {
			output.write((int)(data>>(i*8)));
		}
	}
	
	/**
	 * Loops because read may return fewer bytes than asked, and end of stream before four bytes
	 * throws EOFException. Masking with 0xff stops sign extension, so bytes FF 00 00 00 give 255,
	 * not -1.
	 */
	private int readInt() throws IOException {
		byte[] bytes = new byte[4];
		int bytesRead = 0, bytesIn = 0;
		while(bytesRead < 4) {
			bytesIn = input.read(bytes, bytesRead, 4-bytesRead);
			if(bytesIn < 0)
				throw new EOFException();
			bytesRead += bytesIn;
		}
		int data = 0; 
		for(int i=0;i<4;i++) {
			data |= ((bytes[i]&0xff)<<(i*8));
		}
		return data;
	}
	
	private long readLong() throws IOException {
		byte[] bytes = new byte[8];
		int bytesRead = 0,bytesIn = 0;
		while(bytesRead < 8) {
			bytesIn = input.read(bytes, bytesRead, 8-bytesRead);
			if(bytesIn < 0)
				throw new EOFException();
			bytesRead += bytesIn;
		}
		long data = 0; 
		for(int i=0;i<8;i++) {
			// The long cast before shifting is needed because an int shift by 32 or more wraps
			// around and would corrupt the upper four bytes.
			data |= ((long)(bytes[i]&0xff)<<(i*8));
		}
		return data;
	}
	
	/**
	 * Prefers the app's external files directory and falls back to internal storage when that is
	 * unavailable. The name is local time as year-month-day-hourminutesecond with no extension, so
	 * it is unique only to the second.
	 */
	private String createBasePath() {
		String dataDirectory  = null;
		if(context.getExternalFilesDir(null)==null)
			dataDirectory = context.getFilesDir().toString();
		else 
			dataDirectory =  context.getExternalFilesDir(null).toString();
		Time now = new Time();
		now.setToNow();
		String time = now.format("%Y-%m-%d-%H%M%S");
		return dataDirectory+"/"+time;
	}
	
	/**
	 * Runs an AudioMixer on a new thread over the same base path and sampleRate, so it belongs
	 * after handshake has set the rate; the caller keeps the returned mixer to stop it later.
	 */
	public AudioMixer startRecording(boolean premiumCopy) throws FileNotFoundException {
		fileRecorder = new AudioMixer(context, this.basePath, premiumCopy, sampleRate);
		Thread thread = new Thread(fileRecorder);
		thread.start();
		return fileRecorder;
	}
	
	/**
	 * remote and client are not used here; the output files are opened at once, so an IOException
	 * from file creation fails construction.
	 */
	public AudioSession(Context context, Socket socket, Handler handler, InetAddress remote, boolean client) throws IOException {
		this.context = context;
		this.socket = socket;
		this.handler = handler;
		buffer = new byte[4410*10*2]; // For 0.5 seconds @44KHZ 2 channels
		setBasePath(createBasePath());
	}

	/**
	 * Reopens the local file for reading and skips 44 bytes, the size of a canonical WAV header,
	 * before passing the stream and socket to a SocketWriter thread. A skip of 0 is logged and
	 * nothing starts; exceptions are only logged, leaving playback null.
	 */
	public void startPlayback() {
		try {
			playbackStream = new FileInputStream(ownFile);
			long bytesSkipped = playbackStream.skip(44);
			if(bytesSkipped>0) {
				playback = new SocketWriter(playbackStream,this.socket);
				playbackThread = new Thread(playback); // Send data to the remote end
				playbackThread.start();
			} else {
				Log.d("crosstalk","header skip returned an error.");
			}
		} catch (FileNotFoundException e) {
			Log.d("crosstalk","File not found exception: "+e);
		} catch (IOException e) {
			Log.d("crosstalk","IO Exception on: "+e);
		}
	}
	
	/**
	 * FileOutputStream truncates any existing file at these paths. Each writer is buffered, so the
	 * header and later samples reach disk only on flush or close.
	 */
	public void setBasePath(String path) throws IOException {
		basePath = path;
		peerFile = new File(basePath+".raw3");
		ownFile = new File(basePath+".raw4");
		peerWriter = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(peerFile)));
		ownWriter = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(ownFile))); 
		WavHeader peerHeader = new WavHeader(peerWriter); 
    	WavHeader ownHeader = new WavHeader(ownWriter);
		peerHeader.initHeader();
		ownHeader.initHeader();
		peerHeader.writeHeaderStream();
		ownHeader.writeHeaderStream();
	}
	
	public int getAmplitude() {
		return (int) amplitude;
	}
	
	public DataOutputStream getWriter() {
		return ownWriter;
	}
	
	public long getLatency() {
		return startTime;
	}
	
	public int getSampleRate() {
		return sampleRate;
	}

	/**
	 * Returns the number of MAC bytes read from the peer, or -1 when the peer's version code is
	 * below 20, in which case nothing follows the version exchange. Each write is matched by a
	 * read in the same order on the other end, so both peers must run these steps in step.
	 */
	public int handshake() throws IOException {
		input = socket.getInputStream();
		output = socket.getOutputStream();
		// No-delay is on only while the small handshake values go back and forth, so each is sent
		// at once; it is turned off before audio flows.
		socket.setTcpNoDelay(true);
		WifiManager wifiMgr = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiMgr.getConnectionInfo(); 
		macAddress = wifiInfo.getMacAddress();
		long appVersionCode = Long.parseLong(context.getResources().getString(R.string.version_code));
		writeLong(appVersionCode);
		long remoteVersionCode = readLong();
		int returnResult = -1;
		if(remoteVersionCode >= 20) {
			writeInt(macAddress.length());
			output.write(macAddress.getBytes("UTF-8"));
			int bytesRead = 0, bytesIn = 0;
			bytesInBuffer = readInt();
			// Rejects a negative or oversized length before reading, so the loop below cannot run
			// past the end of buffer.
			if(bytesInBuffer < 0 || bytesInBuffer > buffer.length)
				throw new IOException("Invalid length: "+bytesInBuffer);
			while(bytesRead < bytesInBuffer) {
				bytesIn = input.read(buffer, bytesRead, bytesInBuffer-bytesRead);
				if(bytesIn < 0)
					throw new EOFException();
				bytesRead += bytesIn;
			}
			if (remoteVersionCode >= 20) {
			    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			    String samplerateSetting = prefs.getString("sampleRate", "0");
			    // The preference is stored as a string, and "0" maps to 44100. Both sides send
			    // their rate and keep the lower one, so 44100 here against 22050 remote gives
			    // 22050 on both.
			    sampleRate = Integer.parseInt(samplerateSetting);
			    if(sampleRate == 0)
			    	sampleRate = 44100;
			    writeLong(sampleRate);
			    int remoteSampleRate = (int) readLong();
			    if (remoteSampleRate < sampleRate)
			    	sampleRate = remoteSampleRate;
			} else {
				sampleRate = 44100;
			}
			// Sized from the negotiated rate, e.g. 22050 gives 44100 bytes; the length is always
			// even, which keeps the two-byte sample loop in run within bounds.
			buffer = new byte[sampleRate*2]; // 500ms of buffer
			latency = 0;
			int rounds = 5;
			long beginTime;
			// Five exchanges of one long each; latency sums the time from sending a timestamp to
			// receiving the peer's value, and startTime ends as the moment the last reply arrived.
			for(int i=0;i<rounds;i++) {
				beginTime = System.nanoTime();
				writeLong(beginTime);
				readLong();
				startTime = System.nanoTime();
				latency += (startTime - beginTime);
			}
			// Swaps the sums, keeps the difference and moves startTime back by it: a local 10 ms
			// against a remote 4 ms gives latency 6 ms and a startTime 6 ms earlier.
			writeLong(latency);
			long remoteLatency = readLong();
			latency -= remoteLatency;
			startTime -= latency;
			returnResult = bytesRead;
			// 1110 is queued before 1109, so the handler attaches the session and starts the
			// AudioMixer before the fragment's startRecording runs.
			handler.obtainMessage(1110,this).sendToTarget();
			handler.obtainMessage(1109,this).sendToTarget();
		}
		socket.setTcpNoDelay(false);
		return returnResult;
	}
	
	public void closeStreams() {
		// Clearing running first lets the loop end; a read blocked on the socket then fails, and
		// run's catch sees the socket closed and breaks.
		running = false;
		try {
			input.close();
			output.close();
			socket.close();
			peerWriter.close();
			ownWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		} 
	}
	
	
	@Override
	public void run() {
		int bytesRead = 0; 
		try {
			// A negative result means an older peer: message 1105 carries the buffer and run
			// returns without entering the loop. Any IOException during the handshake reports 1108
			// instead.
			if(handshake()<0) { // Exchange information
				handler.obtainMessage(1105, 0, -1, this.buffer).sendToTarget();
				return;
			}
		} catch (IOException e1) {
			handler.obtainMessage(1108, this).sendToTarget(); // the UI closes the session and shows the list
			return;
		}
		int sumLen;
		while(running) {
			try {
				int bytesIn = 0;
				// Fills the whole buffer before processing; only end of stream stops it early,
				// which ends the session and leaves the partial data for the write after the loop.
				bytesRead = input.read(buffer);
				bytesIn = bytesRead;
				while((bytesIn>=0)&&(bytesRead < buffer.length)) {
					bytesIn = input.read(buffer, bytesRead, buffer.length-bytesRead);
					bytesRead += (bytesIn>=0) ? bytesIn : 0;
				} if(bytesIn==-1) {
					break;
				}
				// Keeps the count even so samples stay whole, reading one extra byte when needed.
				if((bytesRead%2)>0) {
					int byteIn = input.read(buffer, bytesRead, 1);
					if(byteIn == -1) {
						break;
					}
					bytesRead += byteIn;
				}
				double sum = 0;
			    sumLen = 0;
			    short sample = 0;
				// Each sample is two bytes, low byte first; the high byte is sign-extended and the
				// low byte masked, so bytes 34 12 give 4660 and 00 80 give -32768. Samples 1000
				// and -1000 give amplitude sqrt(2000000 / 2) = 1000.
				for (int bytesToRead=0; bytesToRead<bytesRead; bytesToRead=bytesToRead+2) {
					sample = buffer[bytesToRead+1];
					sample = (short)(sample << 8);
					sample = (short)(sample | (0x00ff & buffer[bytesToRead]));
					sum += sample*sample;
					sumLen++;
				}
				if(sumLen > 0) {
					amplitude = Math.sqrt(sum / sumLen);
					peerWriter.write(buffer, 0, bytesRead);
					bytesRead = 0; // written: not again after the loop
				}
			} catch (IOException e) {
				// An error on a socket that is still open stops the loop, and a wake lock briefly
				// held with ACQUIRE_CAUSES_WAKEUP turns the screen on. An error after closeStreams
				// closed the socket just breaks out.
				if(socket.isClosed()==false) {
					running = false;
					PowerManager pMgr = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
					WakeLock wakeLock = pMgr.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP, this.getClass().getName());
					wakeLock.acquire();
					wakeLock.release();
					continue;
				}
				break;
			}
		}
		// Saves data read but not written when the loop ended mid-buffer, dropping a trailing odd
		// byte: 101 bytes left writes 100.
		if(bytesRead > 0) {
			int odd = (bytesRead%2)>0 ? bytesRead-1 : bytesRead;
			try {
				peerWriter.write(buffer, 0, odd);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if(playback!=null) // null when the mic never started
			playback.close();
		// Sent on every exit from the loop; the handler then closes the streams and runs its
		// teardown.
		handler.obtainMessage(1108, this).sendToTarget();
	}
}
