/*
 * Drives the reward-ad SDK's public calls under Robolectric and checks what comes back. Each test
 * initializes the SDK with the app's keys and calls one entry point. It then checks one of these:
 * the string a listener left in the one-slot mHeard, the intents the shadow application recorded,
 * the URLs loaded into WebViews, toasts, or the server request lines in output(). Listener
 * callbacks run asynchronously, so helpers wait until the slot is filled and then clear it. Other
 * helpers fake installed packages through the shadow package manager. They also use reflection to
 * expire the SDK's session or to feed a response handler a body, which lets tests reach states the
 * server alone would not produce.
 */
package com.skplanet.rwd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.VideoView;

import com.briderex.orderup.AppTestSupport;

import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Phone;

/** Jobs 11 to 18: the reward-ad SDK's public calls against the ad server stand-in. */
public class RewardAdTest extends AppTestSupport {
    /**
     * These must match the keys the server accepts; with any other app id the server answers
     * APPLICATION_ID_NOT_FONUD, as anAdListRefusedByTheServerIsOneFailure shows.
     */
    private static final String APP_ID = "RWD_APP_ID_PLACEHOLDER";
    private static final String SECRET = "RWD_SECRET_KEY_PLACEHOLDER";

    /** What a listener heard: "ok" or the error code. */
    private final String[] mHeard = new String[1];

    /**
     * Unlike a bare RWD.initialize, this blocks until the session singleton reports a valid
     * session, so the test's next request is not racing the initialize call.
     */
    private static void initialize() {
        RWD.initialize(Phone.app(), APP_ID, SECRET);
        assertTrue(Phone.waitFor(() -> RWDSession.getInstance().isValiedSession()));
    }

    /**
     * Clears the slot after reading, so the next call waits for a fresh answer. If a listener
     * writes twice before it is read, only the last value is seen. If no listener ever writes, the
     * assertTrue fails when waitFor returns false.
     */
    private String waitToHear() {
        assertTrue(Phone.waitFor(() -> mHeard[0] != null));
        String heard = mHeard[0];
        mHeard[0] = null;
        return heard;
    }

    /**
     * Success becomes "ok" and failure becomes the error code as text, so callers compare against
     * String.valueOf of an RWDError constant.
     */
    private RWDAdCompleteListener completeListener() {
        return new RWDAdCompleteListener() {
            public void onNotifyAdComplete() {
                mHeard[0] = "ok";
            }

            public void onFailedToNotifyAdComplte(int errorCode, String errorMsg) {
                mHeard[0] = String.valueOf(errorCode);
            }
        };
    }

    /**
     * On success the text is unit, point and " +" accumulated point; for example, after ad-102's
     * 20-point reward it reads "Gold 20 +20". On failure the text is only the error code.
     */
    private String points() {
        RWDVirtualCurrency.getInstance().getPoint(new RWDGetPointListener() {
            public void onGetPoint(String unitID, long point, long accPoint) {
                mHeard[0] = unitID + " " + point + " +" + accPoint;
            }

            public void onFailedToGetPoint(int errorCode, String errorMessage) {
                mHeard[0] = String.valueOf(errorCode);
            }
        });
        return waitToHear();
    }

    /**
     * On success the text is "left " plus the remaining amount; for example, a balance of 20
     * spending 15 gives "left 5". On failure the text is the error code.
     */
    private String spend(long amount) {
        RWDVirtualCurrency.getInstance().spendPoint(amount, new RWDSpendPointListener() {
            public void onSpendPoint(String currencyName, long currencyAmount) {
                mHeard[0] = "left " + currencyAmount;
            }

            public void onFailedToSpendPoint(int errorCode, String errorMsg) {
                mHeard[0] = String.valueOf(errorCode);
            }
        });
        return waitToHear();
    }

    /**
     * Registers a package with Robolectric's shadow package manager so the SDK's installed-app
     * checks find it. The ApplicationInfo gets the same package name as the PackageInfo.
     */
    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(Phone.app().getPackageManager()).installPackage(info);
    }

    private static int count(String text, String part) {
        // Counts non-overlapping occurrences. Limit -1 keeps trailing empty parts: "a/x/x" split
        // on "/x" gives "a", "", "", which is three parts and so two matches. Without -1 the
        // result would be 0. Pattern.quote makes regex characters in part literal.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    private static Intent nextStarted() {
        // Removes and returns the next recorded activity intent. Robolectric returns null when
        // none is left, so callers that read it fail with a NullPointerException if the SDK
        // started nothing.
        return shadowOf(Phone.app()).getNextStartedActivity();
    }

    private static WebView webView(Activity activity) {
        // Returns null when the screen has no WebView yet; the video test waits on exactly that.
        return Phone.find(activity.getWindow().getDecorView(), WebView.class);
    }

    /** The page in the WebView follows a link; the screen's WebViewClient decides what happens. */
    private static void follow(Activity activity, String url) {
        WebView web = webView(activity);
        // Calls the screen's client directly instead of loading the URL, so only the SDK's URL
        // handling runs. Its boolean result is ignored.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        // Idles after the SDK's handling so that the started activities, finishing state and
        // toasts it caused can be checked.
        Phone.idle();
    }

    private static void expireSession() throws Exception {
        // Depends on the private field's exact name; renaming it makes these tests fail with
        // NoSuchFieldException.
        java.lang.reflect.Field stamp = RWDSession.class.getDeclaredField("mSessionTimestamp");
        stamp.setAccessible(true);
        // Backdates the timestamp to 86400 × 1000 ms, one full day, plus 1 ms before now.
        // anExpiredSessionIsRenewedBeforeTheNextRequest shows that isValiedSession is false after
        // this.
        stamp.setLong(RWDSession.getInstance(), System.currentTimeMillis() - 86400L * 1000 - 1);
    }

    /** The server's answer, given as a 200 with this body to a response handler of the SDK. */
    private static void answer(Object sdk, String handler, String body) throws Exception {
        // The handler is found by name with a ResponseObject parameter, so a change to its name or
        // signature in the SDK surfaces here as NoSuchMethodException.
        Method handle = sdk.getClass().getDeclaredMethod(handler, RWDBaseRequest.ResponseObject.class);
        handle.setAccessible(true);
        // ResponseObject is an inner class and needs an enclosing RWDBaseRequest, so one is built
        // from a null request just to create it.
        handle.invoke(sdk, new RWDBaseRequest(null).new ResponseObject(200, body));
    }

    private static String redirect(String host, String linkType, String key, String value) throws Exception {
        // put returns the same JSONObject, so the second put on link adds the _rwd_redirect_ flag
        // to the object holding link_type, the given key and ads_id "ad-201". The whole JSON is
        // then URL-encoded as the single path segment after the host.
        JSONObject link = new JSONObject().put("link_type", linkType).put(key, value).put("ads_id", "ad-201");
        return host + "/" + URLEncoder.encode(link.put("_rwd_redirect_", true).toString(), "UTF-8");
    }

    @Test
    public void initializeGetsASessionAndReportsTheInstalledAds() {
        install("com.example.pizzapanic");
        install("com.example.burgerbuilder");
        RWD.initialize(Phone.app(), APP_ID, SECRET);
        // The listener is set after initialize has started. The test relies on the installed-ad
        // report finishing after this line so that the listener hears "reward".
        RWD.setRWDNonSDKCpiListener(() -> mHeard[0] = "reward");

        assertEquals("reward", waitToHear());
        assertTrue(output().contains("POST /api/ad_complete"));
        // ad-101 was tried and installed: its 30 points are the device's.
        assertEquals("Gold 30 +0", points());
    }

    @Test
    public void theFeaturedAdOpensItsPageAndItsLinks() throws Exception {
        RWD.initialize(Phone.app(), APP_ID, SECRET);
        RWD.showFeaturedAd();
        // Nothing has been loaded yet, so the call only toasts and starts no screen.
        assertEquals("No Featured Ad", ShadowToast.getTextOfLatestToast());

        install("com.example.pizzapanic");
        // The callback gets a boolean, kept here as "true" or "false".
        RWD.loadFeaturedAd(success -> mHeard[0] = String.valueOf(success));
        assertEquals("true", waitToHear());
        // ad-101's app is installed, so the SDK reported it and took the next ad.
        assertEquals("ad-102", RWDConnection.getInstance().getFeatuedAdId());
        RWD.showFeaturedAd();
        Intent open = nextStarted();
        assertEquals("ad-102", open.getStringExtra(RWDFeaturedView.EXTRA_ADS_ID));

        RWDFeaturedView featured = launch(RWDFeaturedView.class, open).get();
        String page = shadowOf(webView(featured)).getLastLoadedUrl();
        assertTrue(page, page.startsWith("https://api.example/api/featured_view?") && page.contains("ads_id=ad-102"));
        // A ppv link carries video_url. The featured screen starts the video player with the
        // link's ads_id and finishes itself.
        follow(featured, redirect("https://api.example", "ppv", "video_url", "https://127.0.0.1/ad-201.mp4"));
        Intent video = nextStarted();
        assertEquals(RWDVideoView.class.getName(), video.getComponent().getClassName());
        assertEquals("ad-201", video.getStringExtra(RWDVideoView.EXTRA_ADS_ID));
        assertTrue(featured.isFinishing());
    }

    @Test
    public void theOfferWallLoadsWithTheListsAndFollowsItsLinks() throws Exception {
        initialize();
        RWD.showOfferWall();
        RWDOfferWall wall = launch(RWDOfferWall.class, nextStarted()).get();
        // The offer wall's URL is loaded only after its ad-list request returns, which is why this
        // test waits here while the featured test reads its URL at once.
        assertTrue(Phone.waitFor(() -> shadowOf(webView(wall)).getLastLoadedUrl() != null));
        String page = shadowOf(webView(wall)).getLastLoadedUrl();
        // The page URL must carry the ads_list parameter as well as the offer-wall path.
        assertTrue(page, page.startsWith("https://offers.example/api/offerwall?") && page.contains("ads_list="));

        follow(wall, redirect("https://offers.example", "ppv", "video_url", "https://127.0.0.1/ad-201.mp4"));
        assertEquals(RWDVideoView.class.getName(), nextStarted().getComponent().getClassName());
        // A ppi link opens its app_store_url as an ACTION_VIEW intent rather than an SDK screen.
        follow(wall, redirect("https://offers.example", "ppi", "app_store_url", "market://details?id=x"));
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=x", store.getDataString());
        // The back link closes the offer wall.
        follow(wall, "rwd://back");
        assertTrue(wall.isFinishing());
    }

    @Test
    public void aScreenClosedWhileItsRequestRunsIsLeftAlone() throws Exception {
        initialize();
        RWD.showOfferWall();
        ActivityController<RWDOfferWall> wall = launch(RWDOfferWall.class, nextStarted());
        // The wall's ad list is still on its way.
        wall.pause().stop().destroy();
        // Lets the ad-list request finish after the wall is destroyed. The test passes only if the
        // SDK's callback does not fail on the dead screen.
        Phone.settle();

        ActivityController<RWDFeaturedView> featured = launch(RWDFeaturedView.class,
                new Intent(Phone.app(), RWDFeaturedView.class).putExtra(RWDFeaturedView.EXTRA_ADS_ID, "ad-102"));
        // The session is expired before the back link, so the work that follows has to renew it.
        // The wait below sees that renewal complete after the screen is already destroyed.
        expireSession();
        WebView web = webView(featured.get());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "rwd://back");
        featured.pause().stop().destroy();
        assertTrue(Phone.waitFor(() -> RWDSession.getInstance().isValiedSession()));
        Phone.settle();
        assertTrue(featured.get().isDestroyed());
    }

    @Test
    public void theBannerShowsItsImageRefreshesAndOpensTheOfferWallForItsAd() {
        initialize();
        Activity host = launch(Activity.class);
        RWDBanner banner = new RWDBanner(host);
        host.setContentView(banner);
        // The short refresh time makes a second GET /api/banner show up within one waitFor.
        banner.setRefreshTime(300);
        banner.setRWDBannerAdListener(new RWDBanner.RWDBannerAdListener() {
            public void onReceiveBannerAd() {
                mHeard[0] = "ok";
            }

            public void onFailedToReceiveBannerAd(int errorCode, String errorMessage) {
                mHeard[0] = String.valueOf(errorCode);
            }
        });
        banner.requestBannerAd();
        assertEquals("ok", waitToHear());
        // The banner decoded the image from its answer into a real bitmap, not an empty drawable.
        assertNotNull(((BitmapDrawable) Phone.find(banner, ImageView.class).getDrawable()).getBitmap());
        assertTrue(Phone.waitFor(() -> count(output(), "GET /api/banner") >= 2));
        // Stops the refresh before clicking, so later banner requests don't interleave with the
        // click's checks.
        banner.stopRefreshAd();

        banner.performClick();
        Intent click = nextStarted();
        assertEquals("ad-101", click.getStringExtra(RWDOfferWall.EXTRA_ADS_ID));
        // The click passes the ad's id and type to the offer wall as extras. The wall then loads
        // the banner_click page with the ad's store_type.
        assertEquals("CPI", click.getStringExtra(RWDOfferWall.EXTRA_AD_TYPE));
        RWDOfferWall wall = launch(RWDOfferWall.class, click).get();
        String page = shadowOf(webView(wall)).getLastLoadedUrl();
        assertTrue(page, page.startsWith("https://offers.example/api/banner_click?") && page.contains("store_type=google"));
        banner.stopRefreshAd();
    }

    @Test
    public void theIconShowsAStillImageThenAGifAndOpensTheFeaturedView() {
        initialize();
        RWDIcon icon = new RWDIcon(Phone.app(), new RWDIcon.RWDIconAdListener() {
            public void onReceiveIconAd() {
                mHeard[0] = "ok";
            }

            public void onFailedToReceiveIconAd(int errorCode, String errorMessage) {
                mHeard[0] = String.valueOf(errorCode);
            }
        });
        icon.requestIconAd();
        assertEquals("ok", waitToHear());
        assertEquals(View.VISIBLE, icon.getVisibility());
        ImageView image = Phone.find(icon, ImageView.class);
        // The still icon has arrived, and its bitmap is 72 pixels wide.
        assertEquals(72, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        // Resizing re-renders the current bitmap, and the height follows the second argument: 50
        // here.
        icon.setImageSize(100, 50);
        assertEquals(50, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());

        icon.performClick();
        Intent open = nextStarted();
        assertEquals(RWDFeaturedView.class.getName(), open.getComponent().getClassName());
        // The extra tells the featured view that it was opened from an icon click.
        assertTrue(open.getBooleanExtra(RWDFeaturedView.EXTRA_IS_ICON_CLICK, false));
        // The click asked for the next icon: a GIF. Robolectric's Movie decodes no GIF, so the
        // SDK reports 92 (bitmap decode failed) here, where a phone shows it through AnimationView.
        assertEquals("92", waitToHear());
        assertTrue(icon.isGifIcon());
        assertTrue(output().contains("GET /static/icon.gif"));
    }

    @Test
    public void aFinishedVideoIsNotifiedAndShowsItsCompletionPage() throws Exception {
        initialize();
        Intent play = new Intent(Phone.app(), RWDVideoView.class)
                .putExtra(RWDVideoView.EXTRA_VIDEO_URL, "https://127.0.0.1/ad-201.mp4")
                .putExtra(RWDVideoView.EXTRA_ADS_ID, "ad-201");
        // Plays the same ad twice. The first completion rewards ad-201's 10 points and the second
        // is refused, but both show the completion page. That is why the balance ends at "Gold 10
        // +0" and the refusal appears in output().
        for (int time = 0; time < 2; time++) {
            RWDVideoView video = launch(RWDVideoView.class, play).get();
            // Fires the VideoView's completion listener directly, as if playback ended; the
            // MediaPlayer argument is null.
            shadowOf(Phone.find(video.getWindow().getDecorView(), VideoView.class)).getOnCompletionListener().onCompletion(null);
            assertTrue(Phone.waitFor(() -> webView(video) != null));
            String page = shadowOf(webView(video)).getLastLoadedUrl();
            assertTrue(page, page.startsWith("https://adserver.example/api/video_complete_view?"));
            if (time == 0) {
                // The page's button names an app that is not on the phone.
                shadowOf(Phone.app()).checkActivities(true);
                follow(video, "_____REWARD_CPV_COMPLETE_USER_BTN_____nosuchapp://open");
                assertTrue(ShadowToast.getTextOfLatestToast().startsWith("link url is invalid"));
            }
            if (time == 1) {
                // Replay puts a VideoView back on the same screen instead of starting a new one.
                follow(video, "rwd://video_replay");
                assertNotNull(Phone.find(video.getWindow().getDecorView(), VideoView.class));
            }
        }
        assertTrue(output().contains("ad already rewarded: ad-201"));
        assertEquals("Gold 10 +0", points());
    }

    @Test
    public void backWhilePlayingAsksBeforeLeaving() {
        initialize();
        RWDVideoView video = launch(RWDVideoView.class, new Intent(Phone.app(), RWDVideoView.class)
                .putExtra(RWDVideoView.EXTRA_VIDEO_URL, "https://127.0.0.1/ad-201.mp4")
                .putExtra(RWDVideoView.EXTRA_ADS_ID, "ad-201")).get();
        video.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertFalse(video.isFinishing());
        // The negative button is the one that leaves; until it is pressed, the screen is not
        // finishing.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Phone.idle();
        assertTrue(video.isFinishing());
    }

    @Test
    public void pointsAreReadAndSpent() throws Exception {
        initialize();
        assertEquals("Gold 0 +0", points());
        // Completing ad-102 adds its 20 points, so the balance and the accumulated points both go
        // from 0 to 20.
        RWD.notifyAdComplete("ad-102", completeListener());
        assertEquals("ok", waitToHear());
        assertEquals("Gold 20 +20", points());

        RWDVirtualCurrency.getInstance().spendPoint(0, new RWDSpendPointListener() {
            public void onSpendPoint(String currencyName, long currencyAmount) {
            }

            public void onFailedToSpendPoint(int errorCode, String errorMsg) {
                mHeard[0] = String.valueOf(errorCode);
            }
        });
        // A zero amount is refused with 91 before anything is sent, so the slot is read at once
        // without waiting and is cleared by hand.
        assertEquals("91", mHeard[0]);
        mHeard[0] = null;
        // 21 is more than the balance of 20, so the server refuses it.
        assertEquals(String.valueOf(RWDError.REQUESTED_VC_GREATER_THAN_CURRENT_VC), spend(21));
        // 20 minus 15 leaves 5.
        assertEquals("left 5", spend(15));

        // A body without the balance is a failure.
        answer(RWDVirtualCurrency.getInstance(), "handleGetPoint", "{\"error\":{\"code\":0,\"msg\":\"success\"}}");
        // An answer that reports success but carries no balance fails with 99, both for reading
        // and for spending.
        assertEquals("99", waitToHear());
        answer(RWDVirtualCurrency.getInstance(), "handleSpendPoint", "{\"error\":{\"code\":0,\"msg\":\"success\"}}");
        assertEquals("99", waitToHear());
    }

    @Test
    public void anAdIsRewardedOnceAndAnUnknownAdNotAtAll() {
        initialize();
        RWD.notifyAdComplete("ad-201", completeListener());
        assertEquals("ok", waitToHear());
        RWD.notifyAdComplete("ad-201", completeListener());
        assertEquals(String.valueOf(RWDError.REQUESTED_AD_ID_ALREADY_REWARDED), waitToHear());
        // ad-999 is none of the server's ads, so it is refused as invalid rather than as already
        // rewarded.
        RWD.notifyAdComplete("ad-999", completeListener());
        assertEquals(String.valueOf(RWDError.REQUESTED_AD_ID_INVAILED), waitToHear());
    }

    @Test
    public void requestsReportHttpErrorsAndServerCodes() throws Exception {
        initialize();
        JSONObject request = new JSONObject().put("url", "/api/no_such_api").put("method", "GET")
                .put("argument", RWDInternalCore.getInstance().getMandatoryParam());
        // excute returns the HTTP status even when it is not 200: here 404 for a path the server
        // does not know.
        RWDBaseRequest.ResponseObject response = new RWDBaseRequest(request).excute();
        assertEquals(404, response.getResponseCode());
        // The path appears three times in output() for this one call, so a change to how failed
        // requests are resent or logged changes this count.
        assertEquals(3, count(output(), "/api/no_such_api"));

        RWDBaseRequest base = new RWDBaseRequest(request);
        // Server code 402 is rewritten to 4020, while code 6 passes unchanged. A body that is not
        // JSON comes back as it is, and null comes back as null.
        assertEquals(4020, new JSONObject(base.convertErrorCode("{\"error\":{\"code\":402,\"msg\":\"m\"}}"))
                .getJSONObject("error").getInt("code"));
        assertEquals(6, new JSONObject(base.convertErrorCode("{\"error\":{\"code\":6,\"msg\":\"m\"}}"))
                .getJSONObject("error").getInt("code"));
        assertEquals("not json", base.convertErrorCode("not json"));
        assertNull(base.convertErrorCode(null));
        // A request without its url is not sent.
        assertNull(new RWDBaseRequest(new JSONObject().put("method", "GET")
                .put("argument", RWDInternalCore.getInstance().getMandatoryParam())).excute());
    }

    @Test
    public void anAdListRefusedByTheServerIsOneFailure() {
        // An app id the server does not know, used without waiting for a session.
        RWD.initialize(Phone.app(), "another-app", SECRET);
        StringBuilder heard = new StringBuilder();
        RWDConnection.getInstance().getInternalCpiAdList(new RWDConnection.RWDGetCpiAdListListener() {
            public void onGetCpiAdList(List<RWDConnection.RWDSimpleAdInfo> actionList, List<RWDConnection.RWDSimpleAdInfo> nonActionList) {
                heard.append("ok ");
            }

            public void onFaildToGetCpiAdList(int errorCode, String errorMsg) {
                heard.append(errorCode).append(' ');
            }
        });
        assertTrue(Phone.waitFor(() -> heard.length() > 0));
        // The builder collects every callback. A second failure or a late success would add text,
        // so the test proves the listener was called exactly once.
        assertEquals(RWDError.APPLICATION_ID_NOT_FONUD + " ", heard.toString());
    }

    @Test
    public void theFirstAdOfTheDayIsFlaggedOnce() {
        // The SDK keeps its log under the storage path of the process's first test.
        RWDStorage.deleteFile(RWDStorage.getLogFilePath());
        initialize();
        // No log is on file, so the featured date counts as changed.
        assertTrue(RWDUtil.isChangedLogDate(RWDConstant.LOG_FEATURED));
        // Updating a known log key reports true; afterwards the same key is no longer changed,
        // while another key such as the banner's still is.
        assertTrue(RWDUtil.updateChangedLogDate(RWDConstant.LOG_FEATURED));
        assertFalse(RWDUtil.isChangedLogDate(RWDConstant.LOG_FEATURED));
        assertTrue(RWDUtil.isChangedLogDate(RWDConstant.LOG_BANNER));
        // An unknown key is not updated and reports false.
        assertFalse(RWDUtil.updateChangedLogDate("other"));
        assertTrue(RWDStorage.loadDailyAdLog().has(RWDConstant.LOG_FEATURED));
    }

    @Test
    public void anExpiredSessionIsRenewedBeforeTheNextRequest() throws Exception {
        initialize();
        expireSession();
        assertFalse(RWDSession.getInstance().isValiedSession());

        // The read itself succeeds, so the SDK renewed the session before sending it.
        assertEquals("Gold 0 +0", points());
        // One initialize comes from initialize() and the second is the renewal before the point
        // request.
        assertEquals(2, count(output(), "POST /api/initialize"));
        assertTrue(RWDSession.getInstance().isValiedSession());
    }
}
