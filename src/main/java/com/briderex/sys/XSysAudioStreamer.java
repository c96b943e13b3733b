/*
 * A singleton plays Ogg audio for native code through Android MediaPlayer instances. It finds each
 * file either in the APK assets or in an expansion zip, chosen by a "googlePlay" property read
 * once from a raw resource. getMediaPlayer prepares a player, keeps it in a list and maps it to a
 * native stream pointer. onCompletion looks that pointer up and hands it to the native
 * doneHandler. pauseAll and resumeAll share a second list of paused players, and reset releases a
 * player and drops it from every collection. setActivity must run before getMediaPlayer, since
 * assets, resources and the expansion file all come from the stored activity.
 */
package com.briderex.sys;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.briderex.orderup.OrderUpActivity;
import com.briderex.orderup.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class XSysAudioStreamer implements MediaPlayer.OnCompletionListener {
	/**
	 * Created eagerly, so getStreamer always returns this one instance.
	 */
	private static XSysAudioStreamer sStreamer = new XSysAudioStreamer();
	private Activity mActivity;
	private static final int MAIN_EXPANSION_VERSION = 0;
	private static final int PATCH_EXPANSION_VERSION = 13;
	private static final int PATCH_EXPANSION_VERSION_JP = 13;
	private static final int PATCH_EXPANSION_VERSION_KR = 13;
	private ZipResourceFile mExpansionFile = null;
	private boolean mGooglePlay = false;
	/**
	 * Marks that mGooglePlay has been read, so the property file is loaded only once.
	 */
	private boolean mGooglePlaySet = false;
	private XSysAudioStreamer() {
	}
	
	public static XSysAudioStreamer getStreamer() {
		return sStreamer;
	}

	public void setActivity(Activity activity) {
		mActivity = activity;
		System.out.println("setActivity set");
	}
	
	/**
	 * Opens the expansion zip on first use and caches it. After an IOException it stays null, so
	 * the next call tries again.
	 */
	private ZipResourceFile getExpansionFile() {
		if(mExpansionFile == null) {
			try {
				int patch_version = PATCH_EXPANSION_VERSION;
				// Korean builds are checked first, then Joymoa builds; any other build keeps the
				// default patch version.
				if (OrderUpActivity.sActivity.isKoreanBuild()) {
					patch_version = PATCH_EXPANSION_VERSION_KR;
				} else if (OrderUpActivity.sActivity.isJoymoaBuild()){
					if (!OrderUpActivity.sActivity.isKoreanBuild()) {
						patch_version = PATCH_EXPANSION_VERSION_JP;
					}
				}
				mExpansionFile =
					APKExpansionSupport.getAPKExpansionZipFile(mActivity, MAIN_EXPANSION_VERSION, patch_version);
			} catch (IOException exception) {
				System.out.println("getExpansionFile exception " + exception);
				
				exception.printStackTrace();
			}
		}
		
		return mExpansionFile;
	}
	
	private List<MediaPlayer> mMediaPlayers = new ArrayList<MediaPlayer>();
	// The players that pauseAll paused, for resumeAll to start again.
	private List<MediaPlayer> mPausedPlayers = new ArrayList<MediaPlayer>();
	/**
	 * Holds the pointer that native code passed in, so completion can be reported against the
	 * right native stream.
	 */
	private Map<MediaPlayer, Long> mStreamPointers = new HashMap<MediaPlayer, Long>();
	
	/**
	 * A player with no stored pointer, such as one already given to reset, is only logged.
	 */
	public synchronized void onCompletion(MediaPlayer mp) {
		try {
			Long streamPointer = mStreamPointers.get(mp);
			if(streamPointer != null) {
				doneHandler(mp, streamPointer);
			} else {
				System.out.println("WARNING, streamPointer is null for object " + mp);
			}
		} catch(NullPointerException e) {
			
		}
	}
	
	public synchronized MediaPlayer getMediaPlayer(String filename, long streamPointer) {
		AssetFileDescriptor descriptor = null;
		MediaPlayer mp = new MediaPlayer();
		try {
			// For "sfx|Coin", indexOf gives 3, begin becomes 4 and the asset is "coin.ogg".
			// Without a bar, "World04" becomes "world04.ogg".
			int begin = filename.indexOf("|");
			if(begin < 0) {
				begin = 0;
			} else {
				begin += 1;
			}
			String assetName = filename.substring(begin, filename.length());
			assetName = assetName.toLowerCase() + ".ogg";
			
			if( !mGooglePlaySet ) {
				Properties props = new Properties();
				try (InputStream raw = mActivity.getResources().openRawResource(R.raw.orderup)) {
					props.load(raw);
				}
				// A missing property throws a NullPointerException, which the outer catch turns
				// into a null return. The flag then stays false, so the next call reads the file
				// again.
				mGooglePlay = props.getProperty("googlePlay").equals("true");
				mGooglePlaySet = true;
			}
			
			try {
				if( mGooglePlay ) {
					descriptor = getExpansionFile().getAssetFileDescriptor(assetName);
				} else {
					descriptor = mActivity.getAssets().openFd(assetName);
				}
				
				// The expansion lookup can return null instead of throwing for a missing entry.
				if(descriptor == null) {
					System.out.println("File not found: " + assetName);
					mp.release();
					return null;
				}
			} catch(FileNotFoundException e) {
				mp.release();
				return null;
			}

			mp.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			mp.setOnCompletionListener(this);
			// Prepares synchronously, before the descriptor is closed.
			mp.prepare();
			descriptor.close();
			// Every prepared player is kept in the list so that pauseAll reaches it.
			// It is also mapped to its native stream pointer for onCompletion.
			mMediaPlayers.add(mp);

			mStreamPointers.put(mp, streamPointer);

			return mp;
		} catch (IOException e) {
			mp.release();
			return null;
		} catch(NullPointerException e) {
			mp.release();
			return null;
		}
	}

	
	/**
	 * Opens "World04.ogg" directly from APK assets, starts it, then calls doneHandler with pointer
	 * 0 at once, without waiting for playback to end.
	 */
	public void playTest() {
		System.out.println("This is an audio test");
		AssetFileDescriptor descriptor = null;
		MediaPlayer mp = new MediaPlayer();
		try {
			descriptor = mActivity.getAssets().openFd("World04" + ".ogg");
			mp.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			descriptor.close();
			mp.prepare();
			mp.start();
			mMediaPlayers.add(mp);
			doneHandler(mp, 0L);
		} catch (IOException e1) {
			
			e1.printStackTrace();
		}
	}
		
	/**
	 * Removing the player from all three collections keeps pauseAll, resumeAll and onCompletion
	 * from using a released player.
	 */
	public synchronized void reset(MediaPlayer player) {
		player.release();
		mMediaPlayers.remove(player);
		mPausedPlayers.remove(player);
		mStreamPointers.remove(player);
	}
	
	public synchronized void prepare(MediaPlayer player) {
	}
	
	/**
	 * A negative looping value makes the player loop. Other values leave its looping setting as it
	 * was.
	 */
	public synchronized void start(MediaPlayer player, int looping) {
		try {
			if(looping < 0) {
				player.setLooping(true);
			}
			player.start();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	public synchronized void setVolume(MediaPlayer player, float v) {
		player.setVolume(v, v);
	}

	public synchronized void stop(MediaPlayer player) {
		try {
			player.stop();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	public synchronized boolean isPlaying(MediaPlayer player) {
		return player.isPlaying();
	}
	
	public synchronized void pause(MediaPlayer mp) {
		try {
			mp.pause();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Records only the players that were actually playing, so resumeAll restarts just those.
	 */
	public synchronized void pauseAll() {
		for(MediaPlayer mp : mMediaPlayers) {
			if(mp.isPlaying()) {
				mp.pause();
				mPausedPlayers.add(mp);
			}
		}
	}
	
	public synchronized void resumeAll() {
		for(MediaPlayer mp : mPausedPlayers) {
			mp.start();
		}
		// Cleared after resuming, so a later resumeAll restarts nothing until pauseAll runs again.
		mPausedPlayers.clear();
	}
	
	public static native void doneHandler(MediaPlayer mp, long streamPointer);

}
