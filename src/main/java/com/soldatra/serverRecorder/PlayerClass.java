/*
 * Reads a whole PCM file into memory and streams it through an AudioTrack on a worker thread. The
 * track uses the recorder's sample rate, mono, 16-bit format. Read and setup errors call
 * OnPlayError synchronously on the caller's thread. After playback, completion or error is posted
 * to the main looper. SetOnPlayListener must be called first, because every path calls the
 * listener without a null check.
 */
package com.soldatra.serverRecorder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Plays a file that RecorderClass wrote (raw 16-bit mono PCM at RecorderClass.SAMPLE_RATE),
 * named relative to external storage's "/pvrec/".
 */
public class PlayerClass {
	public interface OnPlayListener {
		void OnPlayStart();
		void OnPlayError();
		void OnPlayComplete();
	}
	
	private OnPlayListener mListener;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	
	public void SetOnPlayListener(OnPlayListener listener) {
		mListener = listener;
	}
	
	public void StartPlay(String name) {
		final byte[] data;
		// This is the same folder RecorderClass writes to, so a recorded name plays back
		// unchanged.
		File file = new File(Environment.getExternalStorageDirectory().getPath() + "/pvrec/" + name);
		try {
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			// The length is cast to int, so the whole file must fit in one array.
			data = new byte[(int)file.length()];
			in.readFully(data);
			in.close();
		} catch (IOException e) {
			mListener.OnPlayError();
			return;
		}
		// The minimum buffer size is also used below to estimate how long the queued tail takes to
		// play.
		final int size = AudioTrack.getMinBufferSize(RecorderClass.SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		final AudioTrack track;
		try {
			track = new AudioTrack(AudioManager.STREAM_MUSIC, RecorderClass.SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
			track.play();
		} catch (RuntimeException e) {
			mListener.OnPlayError();
			return;
		}
		mListener.OnPlayStart();
		new Thread(new Runnable() {
			public void run() {
				// In MODE_STREAM, write blocks until all the data is queued. A negative return is
				// an error code.
				final boolean played = track.write(data, 0, data.length) >= 0;
				if(played) {
					// write returns with up to one buffer still queued: let it play out.
					track.stop();
					try {
						// size is in bytes and each sample takes 2 bytes. For example, a size of
						// 1280 gives 1280*1000/(2*16000) = 40 ms.
						Thread.sleep(size * 1000L / (2 * RecorderClass.SAMPLE_RATE));
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
				// The track is released on both the success and the error path.
				track.release();
				mHandler.post(new Runnable() {
					public void run() {
						if(played)
							mListener.OnPlayComplete();
						else
							mListener.OnPlayError();
					}
				});
			}
		}).start();
	}
}
