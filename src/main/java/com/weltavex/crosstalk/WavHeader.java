/*
 * Writes a 44-byte little-endian WAV header for 16-bit PCM to a DataOutputStream. Call initHeader
 * for the 44100 Hz mono defaults, then set the public fields, then call writeHeaderStream.
 */
package com.weltavex.crosstalk;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The 44-byte RIFF/WAVE header of a 16-bit PCM file.
 */
public class WavHeader {
	private DataOutputStream output;
	public int sampleRate;
	public int channels;
	public long dataSize;

	public WavHeader(DataOutputStream output) {
		this.output = output;
	}

	public void initHeader() {
		sampleRate = 44100;
		channels = 1;
		dataSize = 0;
	}

	public void writeHeaderStream() throws IOException {
		int blockAlign = channels*2;
		output.writeBytes("RIFF");
		// The RIFF chunk size is the file length minus 8: 36 more header bytes plus the data.
		writeInt(36+dataSize);
		output.writeBytes("WAVEfmt ");
		writeInt(16);
		writeShort(1); // PCM
		writeShort(channels);
		writeInt(sampleRate);
		// Byte rate; e.g. 22050 Hz stereo gives 22050*4 = 88200.
		writeInt((long)sampleRate*blockAlign);
		writeShort(blockAlign);
		writeShort(16);
		output.writeBytes("data");
		writeInt(dataSize);
	}

	private void writeInt(long data) throws IOException {
		// DataOutputStream writes big-endian, so the bytes are reversed; the cast keeps the low 32
		// bits.
		output.writeInt(Integer.reverseBytes((int)data));
	}

	private void writeShort(int data) throws IOException {
		output.writeShort(Short.reverseBytes((short)data));
	}
}
