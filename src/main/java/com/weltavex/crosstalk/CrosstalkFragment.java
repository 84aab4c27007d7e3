/*
 * Captures the microphone into an AudioSession and shows the peer's level. Calls go attachSession,
 * prepareRecorder, startRecording, then stopRecording: prepareRecorder reads the session's sample
 * rate, and startRecording uses the recorder it built. A capture thread copies mic bytes to the
 * session's writer while a Runnable on the host's Handler polls the session's amplitude. Both stop
 * once the volatile recording flag is cleared.
 */
package com.weltavex.crosstalk;

import android.app.Activity;
import android.app.Fragment;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The recording screen: records the mic into the session and shows the peer's level.
 */
public class CrosstalkFragment extends Fragment {

	/**
	 * The host activity must implement this; onAttach casts it and throws ClassCastException
	 * otherwise.
	 */
	public interface HandlerProvider {
		Handler getHandler();
	}

	private AudioSession session = null;
	private AudioRecord recorder = null;
	private Thread captureThread = null;
	private volatile boolean recording = false;
	private ProgressBar level = null;
	private Handler handler = null;

	/**
	 * Reposts itself every 200 ms while recording; once the flag is false, the chain ends at its
	 * next run.
	 */
	private final Runnable showLevel = new Runnable() {
		@Override
		public void run() {
			if(recording) {
				level.setProgress(session.getAmplitude());
				handler.postDelayed(this, 200);
			}
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		handler = ((HandlerProvider) activity).getHandler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.recording, container, false);
		level = (ProgressBar) view.findViewById(R.id.level);
		return view;
	}

	public void attachSession(AudioSession session) throws IOException {
		this.session = session;
	}

	public void prepareRecorder() throws MicException {
		int sampleRate = session.getSampleRate();
		// The buffer is at least sampleRate bytes, half a second of 16-bit mono; at 44100 Hz that
		// is 44100 bytes unless the platform minimum is larger.
		int bufferSize = Math.max(sampleRate, AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
		recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		if(recorder.getState()!=AudioRecord.STATE_INITIALIZED)
			throw new MicException("Microphone not available at "+sampleRate+" Hz");
	}

	public void startRecording() throws MicException {
		if(session==null) // already stopped, as when the mic failed to prepare
			return;
		try {
			recorder.startRecording();
		} catch (IllegalStateException e) {
			throw new MicException(e.toString());
		}
		// Set before the thread starts; otherwise its loop would see false and exit at once.
		recording = true;
		final DataOutputStream writer = session.getWriter();
		captureThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// At 44100 Hz this is 8820 bytes, 4410 samples.
				byte[] buffer = new byte[session.getSampleRate()/5]; // 100 ms
				try {
					while(recording) {
						int bytesIn = recorder.read(buffer, 0, buffer.length);
						if(bytesIn > 0)
							writer.write(buffer, 0, bytesIn);
					}
				} catch (IOException e) {
					Log.d("crosstalk", "Mic capture stopped: "+e);
				}
			}
		});
		captureThread.start();
		session.startPlayback();
		handler.post(showLevel);
	}

	public void stopRecording() {
		if(session==null)
			return;
		// The capture loop ends after its current read; join waits for it, so no write reaches the
		// session after closeStreams.
		recording = false;
		try {
			if(captureThread!=null) // null when the mic failed to start
				captureThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if(recorder!=null) // null when the mic failed to prepare
			recorder.release(); // stops capture
		session.closeStreams();
		// With the session cleared, later start and stop calls return at once.
		session = null;
	}
}
