package com.soldatra.serverRecorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records the microphone as raw 16-bit mono PCM in native byte order, no header, into a file
 * named relative to external storage's "/pvrec/".
 */
public class RecorderClass {
	public interface OnRecordListener {
		void OnRecordStart();
		void OnRecordComplete();
		void OnRecordError();
	}
	
	/** Shared with PlayerClass. */
	static final int SAMPLE_RATE = 16000;
	
	private OnRecordListener mListener;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private volatile boolean mRecording = false;
	private Thread mThread;
	
	public void SetOnRecordListener(OnRecordListener listener) {
		mListener = listener;
	}
	
	public void StartRecord(String name) {
		final int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		final AudioRecord record;
		final FileOutputStream out;
		try {
			record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
		} catch (IllegalArgumentException e) {
			PostResult(false);
			return;
		}
		if(record.getState() == AudioRecord.STATE_INITIALIZED)
			record.startRecording();
		// Another app holding the microphone leaves the record stopped.
		if(record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
			record.release();
			PostResult(false);
			return;
		}
		try {
			out = new FileOutputStream(Environment.getExternalStorageDirectory().getPath() + "/pvrec/" + name);
		} catch (IOException e) {
			record.stop();
			record.release();
			PostResult(false);
			return;
		}
		mRecording = true;
		mListener.OnRecordStart();
		mThread = new Thread(new Runnable() {
			public void run() {
				byte[] buffer = new byte[size];
				boolean failed = false;
				try {
					while(mRecording) {
						int nRead = record.read(buffer, 0, buffer.length);
						if(nRead < 0) {
							failed = true;
							break;
						}
						out.write(buffer, 0, nRead);
					}
				} catch (IOException e) {
					failed = true;
				}
				mRecording = false;
				record.stop();
				record.release();
				try {
					out.close();
				} catch (IOException e) {
					failed = true;
				}
				PostResult(!failed);
			}
		});
		mThread.start();
	}
	
	/**
	 * The listener runs on the main thread after the caller's own posts, so an error's reset of
	 * the buttons is not undone by what the caller scheduled on starting.
	 */
	private void PostResult(final boolean complete) {
		mHandler.post(new Runnable() {
			public void run() {
				if(complete)
					mListener.OnRecordComplete();
				else
					mListener.OnRecordError();
			}
		});
	}
	
	/** Returns once the file is complete; OnRecordComplete follows on the main thread. */
	public void StopRecord() {
		mRecording = false;
		if(mThread == null)
			return;
		try {
			mThread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		mThread = null;
	}
}
