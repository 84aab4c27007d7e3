/*
 * Mixes two recordings into one stereo WAV once stop() is called. run() holds the object's monitor
 * and waits until stopped is set, then sizes the output from the longer input, writes a WavHeader
 * and interleaves one 16-bit sample from each input per frame. The constructor opens both inputs,
 * so a missing file fails at construction. stop() may come before or after run() starts, because
 * run() checks the flag before it waits.
 */
package com.weltavex.crosstalk;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Waits until the session stops, then writes basePath.wav: 16-bit stereo,
 * left the own mic (basePath.raw4), right the peer (basePath.raw3).
 */
public class AudioMixer implements Runnable {
	private static final int FREE_COPY_SECONDS = 60;
	private String basePath;
	private boolean premiumCopy;
	private int sampleRate;
	private FileInputStream ownInput;
	private FileInputStream peerInput;
	private boolean stopped = false;

	public AudioMixer(Context context, String basePath, boolean premiumCopy, int sampleRate) throws FileNotFoundException {
		this.basePath = basePath;
		this.premiumCopy = premiumCopy;
		this.sampleRate = sampleRate;
		ownInput = new FileInputStream(basePath+".raw4");
		peerInput = new FileInputStream(basePath+".raw3");
	}

	public synchronized void stop() {
		stopped = true;
		notifyAll();
	}

	@Override
	public synchronized void run() {
		try {
			while(!stopped)
				wait();
			// Each input has a 44-byte header and 2 bytes per sample; e.g. a 14044-byte own file
			// and a 64-byte peer file give 7000 frames, which a free copy at 100 Hz cuts to 6000.
			long frames = (Math.max(ownInput.getChannel().size(), peerInput.getChannel().size())-44)/2;
			if(!premiumCopy)
				frames = Math.min(frames, (long)FREE_COPY_SECONDS*sampleRate);
			// Inputs shorter than a header give a negative count; e.g. two empty files give -22,
			// which becomes 0.
			frames = Math.max(frames, 0);
			ownInput.skip(44);
			peerInput.skip(44);
			InputStream left = new BufferedInputStream(ownInput);
			InputStream right = new BufferedInputStream(peerInput);
			DataOutputStream output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(basePath+".wav")));
			WavHeader header = new WavHeader(output);
			header.initHeader();
			header.sampleRate = sampleRate;
			header.channels = 2;
			header.dataSize = frames*4;
			header.writeHeaderStream();
			for(long i=0;i<frames;i++) {
				copySample(left, output);
				copySample(right, output);
			}
			output.close();
			left.close();
			right.close();
			Log.d("crosstalk", "Saved "+basePath+".wav");
		} catch (InterruptedException | IOException e) {
			Log.d("crosstalk", "AudioMixer failed: "+e);
		}
	}

	// the shorter side is padded with silence
	private static void copySample(InputStream input, DataOutputStream output) throws IOException {
		// read gives -1 at end of input, and max turns that into a 0 byte.
		for(int i=0;i<2;i++)
			output.write(Math.max(input.read(), 0));
	}
}
