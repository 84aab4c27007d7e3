package com.weltavex.crosstalk.stubs;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Stand-in for a phone's microphone: AudioRecord reads a 16-bit mono WAV file at the recorder's
 * sample rate, paced to real time, with silence after its end.
 */
public class MicSource implements ShadowAudioRecord.AudioRecordSource {
	private InputStream wav;
	private int sampleRate;

	/** Every AudioRecord made from now on plays the WAV file at path. */
	public static void play(String path) {
		ShadowAudioRecord.setSourceProvider(record -> new MicSource(path, record.getSampleRate()));
	}

	private MicSource(String path, int sampleRate) {
		try {
			wav = new BufferedInputStream(new FileInputStream(path));
			wav.skip(44);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		this.sampleRate = sampleRate;
	}

	@Override
	public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
		int size = sizeInBytes&~1;
		Arrays.fill(audioData, offsetInBytes, offsetInBytes+size, (byte)0);
		try {
			wav.readNBytes(audioData, offsetInBytes, size);
			Thread.sleep(size*1000L/2/sampleRate);
		} catch (IOException | InterruptedException e) {
			return 0;
		}
		return size;
	}
}
