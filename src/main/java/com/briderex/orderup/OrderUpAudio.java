/*
 * Streams game audio on its own thread: each loop asks the native mixer to fill a buffer with
 * 16-bit mono PCM at 22050 Hz and writes it to a streaming AudioTrack, until requestExitAndWait
 * sets m_done and joins.
 */
package com.briderex.orderup;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class OrderUpAudio extends Thread {
	OrderUpAudio(int priority) {
		setPriority(priority);
		
		int minSize = AudioTrack.getMinBufferSize ( 22050, 
		    AudioFormat.CHANNEL_OUT_MONO, 
		    AudioFormat.ENCODING_PCM_16BIT );
		// round the buffer size up to the next multiple of 112 bytes
		final int rem = minSize % 112;
		// For example, a minimum of 1000 gives rem 104 and a size of 1008, and an exact multiple
		// of 112 still grows by 112.
		minSize = minSize - rem + 112;
		
		m_buffer = new byte[minSize];
		m_buffer_size = minSize;

		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
		        22050, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, 
		        minSize, AudioTrack.MODE_STREAM);
		// Primes the track with the zero-filled buffer before play is called.
		mAudioTrack.write(m_buffer, 0, m_buffer_size);

		try {
			mAudioTrack.play();
			m_play_called = true;
		} catch (IllegalStateException e) {
			m_play_called = false;
		}
		
		m_done = false;
	}
	public void run() {
		while (!m_done) {
			// play is retried on each pass until it stops throwing, and mixed data is discarded in
			// the meantime.
			if (!m_play_called) {
				try {
					mAudioTrack.play();
					m_play_called = true;
				} catch (IllegalStateException e) {
					m_play_called = false;
				}
			}			
			OrderUpJNILib.mix(m_buffer, m_buffer_size);

			if (m_play_called)
				mAudioTrack.write(m_buffer, 0, m_buffer_size);
		}
		// Stopping and releasing happen on this thread once the loop exits.
		mAudioTrack.stop();
		mAudioTrack.release();
	}

	public void requestExitAndWait() {
		synchronized (this) {
			m_done = true;
			notify();
		}
		try {
			join();
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
	}

	int m_buffer_size;
	byte[] m_buffer;
	AudioTrack mAudioTrack;
	Boolean m_play_called = false;
	volatile Boolean m_done;
}
