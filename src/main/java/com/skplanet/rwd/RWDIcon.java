/*
 * Displays an icon ad in a layout that stays hidden until an image loads. requestIconAd sends a
 * GET to /api/icon on a worker thread, and handleResponse checks the HTTP status and the server's
 * error object. If the advertised app is already installed, it asks again and reports the ad as
 * pre-installed or completed; otherwise it downloads the image. GIF icons play in the inner
 * AnimationView, and other icons are scaled to the set size and shown in an ImageView. Network and
 * decode work stays on the worker thread, while view changes and listener calls are posted to the
 * SDK's shared handler. A tap opens RWDFeaturedView, hides the icon and requests a new ad.
 */
package com.skplanet.rwd;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * View that shows an icon ad and opens the featured view when clicked.
 */
public class RWDIcon extends RelativeLayout {
    private static final String TAG = RWDIcon.class.getName();
    /**
     * Icon size in pixels used until setImageSize is called.
     */
    private static final int DEFAULT_IMAGE_WIDTH = 72;
    private static final int DEFAULT_IMAGE_HEIGHT = 72;

    
    /**
     *Listener for icon callbacks.
     */
    public interface RWDIconAdListener {
        /**
         * Called when a icon has an ad successfully.
         */
        void onReceiveIconAd();

        /**
         * Called when a icon failed to receive an ad.
         *
         * @param errorCode value = 92 - Decode failure for image file, value = 99 - http request error,
         *                  otherwise the HTTP status code or the error code returned by the server
         * @param errorMessage description of the error
         */
        void onFailedToReceiveIconAd(int errorCode, String errorMessage);
    }

    private Context mContext;
    /**
     * Set from the icon URL's .gif suffix; it picks AnimationView or ImageView and makes
     * setImageSize skip scaling.
     */
    private boolean mIsGifIcon;
    /**
     * The bitmap currently shown in mIcon; this class recycles it whenever it is replaced, so it
     * must not be shared elsewhere.
     */
    private Bitmap mIconBitmap;
    private int mImgWidth;
    private int mImgHeight;
    private RWDIconAdListener mListener;
    private ImageView mIcon;
    private AnimationView mAnimView;
    /**
     * Id of the last ad received, written on the worker thread and passed on a tap to
     * RWDFeaturedView; it is null until an ad arrives.
     */
    private String mAdId = null;
    /**
     * Server's try_install flag; it keeps its previous value when a response lacks the field.
     */
    private boolean mTryInstall = false;

    public RWDIcon(Context context) {
        super(context);
        init(context);
    }

    public RWDIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RWDIcon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * @param listener RWDIconAdListener
     */
    public RWDIcon(Context context, RWDIconAdListener listener) {
        super(context);
        init(context);
        mListener = listener;
    }

    

    /**
     * icon size in the pixel units.
     */
    public void setImageSize(int pixelWidth, int pixelHeight) {
        // The size applies to the next download and also rescales a static icon already shown.
        // Example: a shown 72x72 bitmap and setImageSize(96, 96) produce a new 96x96 bitmap. GIFs
        // draw at their own size and are never scaled.
        mImgWidth = pixelWidth;
        mImgHeight = pixelHeight;
      

        if (mIsGifIcon == false) {
            if (mIconBitmap != null
                    && (mImgWidth != mIconBitmap.getWidth() || mImgHeight != mIconBitmap.getHeight())) {
                Bitmap scaledImg = Bitmap.createScaledBitmap(mIconBitmap, mImgWidth, mImgHeight, true);
                if (scaledImg != null) {
                    // mIcon lets go of the old bitmap before it is recycled, so it never draws a
                    // recycled bitmap.
                    mIcon.setImageBitmap(null);
                    mIconBitmap.recycle();
                    mIconBitmap = scaledImg;
                    mIcon.setImageBitmap(mIconBitmap);
                }
            }
        }
    }

    
    /**
     *Listener for icon callbacks.
     * 
     * @param listener RWDIconAdListener
     */
    public void setRWDIconAdListener(RWDIconAdListener listener) {
        mListener = listener;
    }

    private void init(Context context) {
        // Shared by every constructor: it registers the tap handler, stacks the ImageView and then
        // the AnimationView, and hides the whole view (GONE) until an ad loads.
        setOnClickListener(new RWDIconClickListener());
        mContext = context;
        mIcon = new ImageView(context);
        mAnimView = new AnimationView(context);
        mIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(mIcon);
        addView(mAnimView);
        mImgWidth = DEFAULT_IMAGE_WIDTH;
        mImgHeight = DEFAULT_IMAGE_HEIGHT;
        hide(true);
    }

    /**
     * Requests an icon ad.
     */
    public void requestIconAd() {
        // Public entry point: a fresh request with no exclusion lists.
        requestIconAd(null, null);
    }

    private void requestIconAd(final JSONArray preInstalledAdList, final JSONArray completeAdList) {
        // The request, parsing and image download all run on this one new thread; views are
        // changed only through posted runnables.
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject initParam = RWDInternalCore.getInstance().getMandatoryParam();
                JSONObject param = new JSONObject();

                try {

                    boolean isDailyFirst;
                    // daily_first is false without an SD card; otherwise it is whatever
                    // RWDUtil.isChangedLogDate reports for "icon".
                    if (!RWDUtil.isAvailableSdcard()) {
                        isDailyFirst = false;
                    } else {
                        isDailyFirst = RWDUtil.isChangedLogDate("icon");
                    }
                    initParam.put("daily_first", isDailyFirst);
                    // The two lists are sent only as a pair inside ads_list, and the public
                    // requestIconAd passes neither.
                    if (completeAdList != null && preInstalledAdList != null) {
                        JSONObject adsListObj = new JSONObject();
                        adsListObj.put("pre_installed_ads", preInstalledAdList);
                        adsListObj.put("complete_ads", completeAdList);
                        initParam.put("ads_list", adsListObj);
                    }

                    param.put("url", "/api/icon");
                    param.put("method", "GET");
                    param.put("argument", initParam);
                    
                } catch (JSONException e) {
                    RWDLog.e(TAG, "request param setting failed! " + e.getMessage());
                    return;
                }

                RWDBaseRequest iconRequest = new RWDBaseRequest(param);
                // excute() blocks this thread; handleResponse reports a null result as a request
                // error.
                final RWDBaseRequest.ResponseObject response = iconRequest.excute();
                handleResponse(response);
            }
        }).start();
    }

    private void handleResponse(final RWDBaseRequest.ResponseObject response) {
        // Without SDK initialization the response is dropped silently, and no listener call is
        // made.
        if (RWDInternalCore.getInstance().isInitialized() == false) {
            RWDLog.e(TAG, "======================================");
            RWDLog.e(TAG, "Error - sdk is not initialized.  call RWD.initialize() ");
            RWDLog.e(TAG, "======================================");
            return;
        }
        
        
        // The icon log date is updated for every response once the SDK is initialized, failed or
        // not, which feeds the next request's daily_first.
        RWDUtil.updateChangedLogDate("icon");
        Handler handler = RWDInternalCore.getInstance().getHandler();
        
        // The status is checked twice: once in this posted runnable to notify the listener on the
        // UI thread, and again below to stop parsing on this thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (response == null) {
                    if (mListener != null) {
                        mListener.onFailedToReceiveIconAd(RWDError.UNKNWON_NETWORK_ERROR, "http request error");
                    }
                } else {
                    int responseCode = response.getResponseCode();
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        RWDLog.e(TAG, "http error code:" + responseCode);
                        if (mListener != null) {
                            mListener.onFailedToReceiveIconAd(responseCode, "http request error");
                        }
                    }
                }
            }
        });
        if (response == null || response.getResponseCode() != HttpURLConnection.HTTP_OK) {
            return;
        }

        try {
            JSONObject jObject = new JSONObject(response.getResponseBody());

            // The error object and its code and msg are required; if any is missing, the catch
            // below reports an invalid response.
            JSONObject errObject = jObject.getJSONObject("error");
            final int errorCode = errObject.getInt("code");
            final String errorMsg = errObject.getString("msg");

            if (errorCode != RWDError.NO_ERROR) {
                RWDLog.e(TAG, "failed to get icon! errCode:" + errorCode + "   errMessage:" + errorMsg);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mListener != null) {
                            mListener.onFailedToReceiveIconAd(errorCode, errorMsg);
                        }
                    }
                });
                return;
            }

            // ads_id and icon_url are required. If either is missing, the JSONException is caught
            // below and reported as 99.
            mAdId = jObject.getString("ads_id");
            RWDLog.i(TAG, "adsId: " + mAdId);
            final String iconUrl = jObject.getString("icon_url");
            if (jObject.has("try_install")) {
                mTryInstall = jObject.getBoolean("try_install");
            }

            String packageName = null;
            if (jObject.has("app_package_name")) {
                packageName = jObject.getString("app_package_name");
            }

            // the advertised app is already installed: ask for another ad, reporting this one
            if (packageName != null && RWDUtil.isInstalled(packageName)) {
                RWDLog.i(TAG, "already installed package name:" + packageName + "   tryInstall:" + mTryInstall);
                JSONArray preInstalledAdList = new JSONArray();
                JSONArray completeAdList = new JSONArray();

                // With try_install the ad goes into complete_ads, otherwise into
                // pre_installed_ads, and the other list is sent empty. Example: ad "A1" installed
                // with try_install false gives pre_installed_ads ["A1"] and complete_ads [].
                if (mTryInstall) {
                    completeAdList.put(mAdId);
                } else {
                    preInstalledAdList.put(mAdId);
                }
                // The repeat request runs on its own thread, and no listener call is made for the
                // skipped ad.
                requestIconAd(preInstalledAdList, completeAdList);
            } else {
                // Only a URL ending exactly in ".gif", case-sensitive, is treated as animated.
                mIsGifIcon = iconUrl.endsWith(".gif");

                // Only spaces are percent-encoded, and every other character passes through
                // unchanged.
                String replacedIconUrl = iconUrl.replaceAll(" ", "%20");

                if (mIsGifIcon) {
                    downloadGifImage(replacedIconUrl);
                } else {
                    downloadStaticImage(replacedIconUrl);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any exception while parsing or downloading reports UNKNWON_NETWORK_ERROR with
            // "invalid response".
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        mListener.onFailedToReceiveIconAd(RWDError.UNKNWON_NETWORK_ERROR, "invalid response");
                    }
                }
            });
        }
    }

    /**
     * Ad is a GIF or not.
     * 
     * @return boolean
     */
    public boolean isGifIcon() {
        return mIsGifIcon;
    }

    /**
     * Download and decode run on the calling thread, and only the view updates are posted. On
     * failure the listener gets 92. On success the ImageView is hidden and AnimationView shows
     * the movie.
     */
    private void downloadGifImage(final String url) {
        Handler handler = RWDInternalCore.getInstance().getHandler();
        final Movie movie = getGifIcon(url);
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (movie == null) {
                    if (mListener != null) {
                        mListener.onFailedToReceiveIconAd(RWDError.BITMAP_DECODE_FAILED, "bitmap decode failed");
                    }
                    return;
                }
                
                // The GIF takes the place of the static image: the ImageView is hidden and the
                // AnimationView shown, while mIconBitmap is left as it is.
                mIcon.setVisibility(View.GONE);
                mAnimView.setVisibility(View.VISIBLE);

                mAnimView.setMovie(movie);
                RWDIcon.this.setVisibility(View.VISIBLE);
                if (mListener != null) {
                    mListener.onReceiveIconAd();
                }
            }
        });
    }

    
    /**
     * Downloads and scales on the calling worker thread, then swaps the bitmap in on the UI
     * thread; a failed download or decode reports BITMAP_DECODE_FAILED and leaves the current icon
     * in place.
     */
    private void downloadStaticImage(String url) {

        final Bitmap img = getStaticIcon(url);
        Handler handler = RWDInternalCore.getInstance().getHandler();
        if (img == null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (mListener != null) {
                        mListener.onFailedToReceiveIconAd(RWDError.BITMAP_DECODE_FAILED, "bitmap decode failed");
                    }
                }
            });
            return;
        }
        Bitmap tmpScaledImg = null;
        
        // Scaling makes a new bitmap, so the download is recycled at once; when the sizes already
        // match, img itself is shown. Example: a 100x100 download at the default 72x72 is scaled,
        // and the 100x100 original is recycled.
        if (mImgWidth != img.getWidth() || mImgHeight != img.getHeight()) {
            tmpScaledImg = Bitmap.createScaledBitmap(img, mImgWidth, mImgHeight, true);
            img.recycle();
        }
       
        final Bitmap scaledImg = tmpScaledImg;
       
        handler.post(new Runnable() {

            @Override
            public void run() {
                // The previous bitmap is detached from mIcon before it is recycled.
                if (mIconBitmap != null) {
                    mIcon.setImageBitmap(null);
                    mIconBitmap.recycle();
                }
                if (scaledImg != null) {
                    mIconBitmap = scaledImg;
                } else {
                    mIconBitmap = img;
                }
                mIcon.setImageBitmap(mIconBitmap);
                
                // Shows the whole view and switches back from AnimationView to the ImageView in
                // case the previous ad was a GIF.
                RWDIcon.this.setVisibility(View.VISIBLE);
                mAnimView.setVisibility(View.GONE);
                mIcon.setVisibility(View.VISIBLE);
                if (mListener != null) {
                    mListener.onReceiveIconAd();
                }
            }
        });
    }

    /**
     * Reads the whole body into a byte array for Movie.decodeByteArray; any exception leaves gifBM
     * null, so the caller reports a decode failure.
     */
    private Movie getGifIcon(String url) {
        URL myFileUrl = null;
        InputStream inputStream = null;
        Movie gifBM = null;
        try {
            myFileUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
            conn.setDoInput(true);
            conn.connect();
            inputStream = conn.getInputStream();
            byte [] b = streamToBytes(inputStream);
           
            gifBM = Movie.decodeByteArray(b, 0, b.length);
           
            
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return gifBM;
        
    }
    
    /**
     * Copies the stream in 1024-byte chunks until read returns -1; a read error ends the loop
     * without notice, and only the bytes read before it are returned.
     */
    private byte[] streamToBytes(InputStream is) {
        ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
        byte[] buffer = new byte[1024];
        int len;
        try {
            while ((len = is.read(buffer)) >= 0) {
                os.write(buffer, 0, len);
            }
        } catch (IOException e) {
        }
        return os.toByteArray();
    }
    
    
    /**
     * Decodes straight from the connection stream; the result is null on any exception or when
     * BitmapFactory cannot decode the data.
     */
    private Bitmap getStaticIcon(String url) {
        URL myFileUrl = null;
        Bitmap img = null;
        InputStream inputStream = null;
        try {
            myFileUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
            conn.setDoInput(true);
            conn.connect();
            inputStream = conn.getInputStream();
           
            img = BitmapFactory.decodeStream(inputStream);
            
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return img;
    }

    /**
     * show icon
     */
    public void show() {
        RWDIcon.this.setVisibility(View.VISIBLE);

    }

    /**
     * hide Icon
     * 
     * @param isGone boolean. if isGone is true, then this view is not visible and does not take any space for layout.
     */
    public void hide(boolean isGone) {
        if (isGone) {
            RWDIcon.this.setVisibility(View.GONE);
        } else {
            RWDIcon.this.setVisibility(View.INVISIBLE);
        }
    }
    
    
    /**
     * Plays a Movie by redrawing itself about every 50 ms and picking the frame from the elapsed
     * uptime.
     */
    private class AnimationView extends View {
    
        private Movie mMovie;
        /**
         * Uptime when the first frame was drawn, with 0 meaning not yet started; setMovie does not
         * reset it.
         */
        private long mMovieStart;
        
        
        public AnimationView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
        
        public AnimationView(Context context, Movie movie) {
            super(context);
        }

        
        public AnimationView(Context context) {
            super(context);
        }
        
        public void setMovie(Movie movie) {
            mMovie = movie;
            invalidate();
        }
        
        
        @Override
        public void onDraw(Canvas canvas) {
            if (mMovie != null) {
                long now = SystemClock.uptimeMillis();
                if (mMovieStart == 0) {
                    mMovieStart = now;
                }
                int dur = mMovie.duration();
                // A movie that reports zero duration loops as if it were 3000 ms long, which also
                // avoids a modulo by zero below.
                if (dur == 0) {
                    dur = 3000;
                }
                
                // Example: 4500 ms after the start, a 2000 ms movie is set to frame time 500.
                int relTime = (int) ((now - mMovieStart) % dur);
                mMovie.setTime(relTime);
                mMovie.draw(canvas, 0, 0);
                // Schedules the next redraw in 50 ms, which keeps the animation running.
                this.postInvalidateDelayed(50);
            }
        }
    }

    private class RWDIconClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            
            // Starting from the application context needs FLAG_ACTIVITY_NEW_TASK; mAdId is null if
            // no ad has loaded, and RWDFeaturedView then closes with a toast.
            Context context = RWDInternalCore.getInstance().getApplicationContext();
            Intent i = new Intent(context, RWDFeaturedView.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra(RWDFeaturedView.EXTRA_ADS_ID, mAdId);
            i.putExtra(RWDFeaturedView.EXTRA_IS_ICON_CLICK, true);
            context.startActivity(i);
            // INVISIBLE keeps the icon's space while the new ad loads, and a successful load makes
            // it visible again.
            hide(false); 
            requestIconAd();
        }
    }
}
