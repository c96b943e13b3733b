/*
 * Launcher activity that decides whether the game can start. It reads build flags from the raw
 * orderup properties. On Google Play builds it checks that region-specific main and patch
 * expansion files exist at exact sizes. If they don't, it starts the downloader service and shows
 * a progress screen. The downloader library then drives onServiceConnected, onDownloadStateChanged
 * and onDownloadProgress, and the client stub is connected in onResume and disconnected in onStop.
 * When the files are ready, startGame copies data assets into internal storage and hands off to
 * OrderUpActivity. The expansion and patch versions are kept in statics that other code reads
 * through the getters.
 */
package com.briderex.orderup;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.os.Build;
import android.os.Bundle;
import android.os.Messenger;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class OrderUpShellActivity extends Activity implements IDownloaderClient {
	/**
	 * Default and Korean builds use version 13 for both files, Japanese builds version 15.
	 * onCreate checks korea before japan, so korea wins if both are set.
	 */
	private static final int MAIN_FILE_VERSION = 13;
	private static final int PATCH_FILE_VERSION = 13;
	private static final int MAIN_FILE_VERSION_KR = 13;
	private static final int PATCH_FILE_VERSION_KR = 13;
	private static final int MAIN_FILE_VERSION_JP = 15;
	private static final int PATCH_FILE_VERSION_JP = 15;

	/**
	 * Byte sizes that expansionFilesDelivered passes to Helpers.doesFileExist. A file whose length
	 * differs does not count as delivered.
	 */
	private static final int MAIN_FILE_SIZE	= 86803648;
	private static final int PATCH_FILE_SIZE = 79173735;
	private static final int MAIN_FILE_SIZE_KR = 86798464;
	private static final int PATCH_FILE_SIZE_KR = 79173735;
	private static final int MAIN_FILE_SIZE_JP = 86815104;
	private static final int PATCH_FILE_SIZE_JP = 35574576;

	private IDownloaderService mRemoteService;
	private IStub mDownloaderClientStub;

	/**
	 * Both stay 1 until expansionFilesDelivered runs, which happens only on Google Play builds.
	 */
	private static int sPatchVersion = 1;
	private static int sExpansionVersion = 1;

	/**
	 * The versions are recorded before the check, so the getters report them even when the files
	 * are missing. The patch is checked only after the main file passes, and true needs both at
	 * their exact sizes.
	 */
	private boolean expansionFilesDelivered(int main_size, int patch_size, int main_version, int patch_version) {
		sExpansionVersion = main_version;
		sPatchVersion = patch_version;
		String mainFileName = Helpers.getExpansionAPKFileName(this, true, main_version );
		System.out.println( "Expansion main file name: " + Helpers.getSaveFilePath( this ) + "/" + mainFileName );
		if ( Helpers.doesFileExist(this, mainFileName, main_size, true))
		{
			String patchFileName = Helpers.getExpansionAPKFileName(this, false, patch_version );
			System.out.println( "Expansion patch file name: " + Helpers.getSaveFilePath( this ) + "/" + patchFileName );
			if ( Helpers.doesFileExist(this, patchFileName, patch_size, true))
				return true;
		}
		return false;
	}
	
	public static int getExpansionVersion() { return sExpansionVersion; }
	public static int getPatchVersion() { return sPatchVersion; }
	
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		if ( Build.VERSION.SDK_INT >= 9 ) {
			// Sensor landscape is only available from API level 9
			setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE );
		}
		
		// If reading the resource throws IOException, every flag stays false. The launcher then
		// skips the expansion check and goes straight to the store checks below.
		Properties prop = new Properties();
	    boolean googlePlay = false;
	    boolean korea = false;
	    boolean japan = false;
	    boolean isTstore = false;
	    boolean isNstore = false;
	    
	    // try-with-resources closes the raw stream on both success and failure.
	    try ( InputStream raw = getResources().openRawResource( R.raw.orderup ) ) {
	    	prop.load( raw );
			googlePlay = prop.getProperty("googlePlay").equals("true");
			korea = prop.getProperty("korea").equals("true");
			japan = prop.getProperty("japan").equals("true");
			System.out.println( "OrderUpShellActivity, GooglePlay: " + googlePlay );
			isTstore = prop.getProperty("tstore").equals("true");
			isNstore = prop.getProperty("nstore").equals("true");
		
	    } catch ( IOException ex ) {
		      System.out.println("Properties exception " + ex);
		      ex.printStackTrace();
	    }	    

	    if ( googlePlay ) {
			int main_size, patch_size, main_version, patch_version;
			// The chained conditionals pick one region per value. For example, korea=false and
			// japan=true gives main size 86803648? No: it gives MAIN_FILE_SIZE_JP 86815104,
			// PATCH_FILE_SIZE_JP 35574576 and version 15 for both files.
			main_size = korea ? MAIN_FILE_SIZE_KR : ( japan ? MAIN_FILE_SIZE_JP : MAIN_FILE_SIZE );
			patch_size = korea ? PATCH_FILE_SIZE_KR : ( japan ? PATCH_FILE_SIZE_JP : PATCH_FILE_SIZE );
			main_version = korea ? MAIN_FILE_VERSION_KR : ( japan ? MAIN_FILE_VERSION_JP : MAIN_FILE_VERSION );
			patch_version = korea ? PATCH_FILE_VERSION_KR : ( japan ? PATCH_FILE_VERSION_JP : PATCH_FILE_VERSION );
			
	        boolean expansionFilesDelivered = expansionFilesDelivered(main_size, patch_size, main_version, patch_version );
	        System.out.println( "Expansion files delivered: " + expansionFilesDelivered );
	        
	        if ( expansionFilesDelivered == false )
			{
		        // Build an Intent to come back here from the Notification, so the data is extracted
		        // before the game starts
		        Intent notifierIntent = new Intent( this, OrderUpShellActivity.class);
		        notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
		        		Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
		        		notifierIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		        
				// Start the download service (if required)
		        int startResult = 0;  
				try {
					startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this,
		                pendingIntent, OrderUpDownloaderService.class );
				} catch (PackageManager.NameNotFoundException e) {
					System.out.println( e );
					e.printStackTrace();
				}
				System.out.println( "AL-> startResult: " + startResult );
				// If download has started, initialize this activity to show
				// download progress
				if ( startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
			        // The stub is created here so that onResume, which runs after onCreate, can
			        // connect it. The early return keeps startGame from running until
			        // onDownloadStateChanged reports STATE_COMPLETED.
			        mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, OrderUpDownloaderService.class );
					setContentView( R.layout.download_status );
			        ProgressBar progressBar = 
			        		(ProgressBar)findViewById(R.id.ou_progress_bar);
			        progressBar.setMax( 100 );
			        
			        Button controlButton = 
			        		(Button)findViewById(R.id.ou_download_continue);
			        controlButton.setVisibility( View.INVISIBLE );
					return; // early exit
		        }
				else {
					System.out.println( "No Download Required\n");
				}
			}
	    }
	    
		// T store and N store builds only start the game here in freemium mode
		if ( isTstore && !OrderUpActivity.sFreemiumMode ) {
		} 
		else if ( isNstore && !OrderUpActivity.sFreemiumMode ) {
		}
		else {
			// Reached when no download was started, whether the build is not Google Play, the
			// files are present, or none was required, unless a T store or N store build is in
			// non-freemium mode. In those two cases onCreate ends with no content view and no game
			// start.
			startGame();
		}
	}
	
	@Override
	protected void onResume() {
		// mDownloaderClientStub is set only when a download was started, so other launches connect
		// nothing.
		if ( mDownloaderClientStub != null ) {
			mDownloaderClientStub.connect( this );
		}
		super.onResume();
	}
	
	@Override
	protected void onStop() {
		if ( mDownloaderClientStub != null ) {
			mDownloaderClientStub.disconnect( this );
		}
		super.onStop();
	}

	@Override
	public void onServiceConnected( Messenger m ) {
		// Wraps the service messenger in a proxy and passes the stub's messenger back, so the
		// service can deliver state and progress to this activity. mRemoteService is needed later
		// by onClickContinue.
		mRemoteService = DownloaderServiceMarshaller.CreateProxy( m );
		mRemoteService.onClientUpdated( mDownloaderClientStub.getMessenger() );
	}
		
	@Override
	public void onDownloadStateChanged( int newState ) {
        // On completion the screen is shown at 100% just before startGame, which finishes this
        // activity on both its success and failure paths.
        if ( newState == IDownloaderClient.STATE_COMPLETED ) {
			ProgressBar progressBar = 
					(ProgressBar)findViewById(R.id.ou_progress_bar);
			TextView progressText = 
					(TextView)findViewById(R.id.ou_progress_text);
			TextView timeRemainingText = 
					(TextView)findViewById(R.id.ou_time_remaining);
			ProgressBar spinnerProgress = 
					(ProgressBar)findViewById(R.id.ou_download_spinner);
			
			// Set the bar to 100%.
			progressBar.setProgress(100);
			progressText.setText( "100%" );
			timeRemainingText.setText( "Download finished" );
			spinnerProgress.setVisibility( View.INVISIBLE );
			startGame();
        } else {
			switch (newState) {
	        // Both cellular-permission pauses show the prompt and the continue button, which is
	        // wired to onClickContinue, and hide the spinner.
	        case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
	        case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
	        	Button controlButton = 
						(Button)findViewById(R.id.ou_download_continue);
	        	TextView timeRemainingText = 
						(TextView)findViewById(R.id.ou_time_remaining);
	        	ProgressBar spinnerProgress = 
						(ProgressBar)findViewById(R.id.ou_download_spinner);
					
	        	timeRemainingText.setText(R.string.ask_cellular_download);
	        	controlButton.setVisibility( View.VISIBLE );
	        	spinnerProgress.setVisibility( View.INVISIBLE );
	        	break;
			// Every other state hides the continue button and shows the spinner, undoing the
			// cellular prompt once downloading resumes.
			default:
				controlButton = 
						(Button)findViewById(R.id.ou_download_continue);
				spinnerProgress = 
						(ProgressBar)findViewById(R.id.ou_download_spinner);
				controlButton.setVisibility( View.INVISIBLE );
				spinnerProgress.setVisibility( View.VISIBLE );
				break;
			}
        }
		// The state label is updated for every state, including completion, from the library's
		// string resource for that state.
		TextView stateText =
				(TextView)findViewById(R.id.ou_state_text);
		stateText.setText( Helpers.getDownloaderStringResourceIDFromState(newState) );        
	}
	
	@Override
	public void onDownloadProgress( DownloadProgressInfo progress ) {
        ProgressBar progressBar = (ProgressBar)findViewById(R.id.ou_progress_bar);
        // Float division keeps the fraction. For example, 43,000,000 of 86,000,000 bytes gives 0.5
        // and 50%. A zero total with zero progress gives NaN, which the int cast turns into 0.
        float ratio = (float) (progress.mOverallProgress ) / (progress.mOverallTotal);
        Integer percent = (int) (100 * ratio);
        progressBar.setProgress( percent );
        
        TextView progressText = (TextView)findViewById(R.id.ou_progress_text);
        progressText.setText( percent.toString() + "%" );
        
		long timeRemainingMS = progress.mTimeRemaining;
		// Minutes are whole minutes, and the seconds are what is left after them. For example,
		// 125,000 ms gives 2 minutes and 125 - 120 = 5 seconds.
		long minutesRemaining = timeRemainingMS/(1000*60L);
		long secondsRemaining = timeRemainingMS/1000 - 60*minutesRemaining;
		
		String timeRemaining = String.format( "%d minutes, %d seconds remaining", minutesRemaining, secondsRemaining );
		TextView timeText = (TextView)findViewById(R.id.ou_time_remaining);
		timeText.setText( timeRemaining );
	}
	
	/**
	 * Runs only while the continue button is visible, which is after onServiceConnected has set
	 * mRemoteService. It allows cellular downloads, resumes, and restores the spinner.
	 */
	public void onClickContinue( View view ) {
		mRemoteService.setDownloadFlags( IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR );
		mRemoteService.requestContinueDownload();
		Button controlButton = 
				(Button)findViewById(R.id.ou_download_continue);
		ProgressBar spinnerProgress = 
				(ProgressBar)findViewById(R.id.ou_download_spinner);

		controlButton.setVisibility( View.INVISIBLE );
		spinnerProgress.setVisibility( View.VISIBLE );
	}

	/**
	 * chefdata and chefextra are deleted and recopied on every call. The cached properties and
	 * chefmisc are copied only when absent, so they persist across launches. The assets are copied
	 * byte for byte despite their .png names. A copy that fails is deleted, so the next launch
	 * copies it again, and false is returned.
	 */
	public boolean checkChefmisc() {
		// Holds the file currently being written, so the catch block deletes only that partial
		// copy.
		File copying = null;
		try {
			String filesDir = getFilesDir().getAbsolutePath();
			File fd = new File(filesDir, "chefmisc_cached.properties" );
			File chefmiscFd = new File(filesDir, "chefmisc.wad" );
			File chefdataFd = new File(filesDir, "chefdata.wad" );
			File chefextraFd = new File(filesDir, "chefextra.wad" );
			
			// Deleting these two first makes the exists() checks below fail, which forces a fresh
			// copy on every launch.
			if ( chefdataFd.exists() )
				chefdataFd.delete();

			if ( chefextraFd.exists() )
				chefextraFd.delete();

			// Each copy streams the asset in 1024-byte chunks until read returns -1.
			if( ! fd.exists() ) {
				copying = fd;
				AssetFileDescriptor afd = getAssets().openFd("chefmisc_properties.png");
				FileOutputStream fos = new FileOutputStream( fd );
				InputStream in = afd.createInputStream();
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) != -1) {
				    fos.write(buf, 0, len);
				}
				fos.close();
				in.close();
			}

			if( ! chefmiscFd.exists() ) {
				copying = chefmiscFd;
				AssetFileDescriptor afd = getAssets().openFd("chefmisc.png");
				FileOutputStream fos = new FileOutputStream( chefmiscFd );
				InputStream in = afd.createInputStream();
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) != -1) {
				    fos.write(buf, 0, len);
				}
				fos.close();
				in.close();
			}

			if( ! chefdataFd.exists() ) {
				copying = chefdataFd;
				AssetFileDescriptor afd = getAssets().openFd("chefdata.png");
				FileOutputStream fos = new FileOutputStream( chefdataFd );
				InputStream in = afd.createInputStream();
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) != -1) {
				    fos.write(buf, 0, len);
				}
				fos.close();
				in.close();
			}

			if( ! chefextraFd.exists() ) {
				copying = chefextraFd;
				AssetFileDescriptor afd = getAssets().openFd("chefextra.png");
				FileOutputStream fos = new FileOutputStream( chefextraFd );
				InputStream in = afd.createInputStream();
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) != -1) {
				    fos.write(buf, 0, len);
				}
				fos.close();
				in.close();
			}
		} catch ( IOException ex ) {
		      System.out.println("Exception " + ex);
		      ex.printStackTrace();
		      if ( copying != null )
		    	  copying.delete();
		      return false;
		}
		return true;
	}

	/**
	 * Data files must be in place before OrderUpActivity starts, so a failed copy closes the
	 * launcher instead. finish() removes this launcher from the back stack.
	 */
	public void startGame() {
		if ( !checkChefmisc() ) {
			finish();
			return;
		}
		Intent intent = new Intent();
		intent.setClass( this, OrderUpActivity.class );
		startActivity( intent ); 
		finish();		
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();	
	}

}
