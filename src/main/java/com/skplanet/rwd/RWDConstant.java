package com.skplanet.rwd;

/**
 * This class declares constants used by the SDK.
 */
public class RWDConstant {

    public static final long RWD_EMPTY_VIRTUAL_CURRENCY = -9876;

    public static final String LOG_ICON = "icon";
    public static final String LOG_BANNER = "banner";
    /**
     * RWDConnection passes this key to the log-date check and update that drive the daily_first
     * flag of featured ad requests.
     */
    public static final String LOG_FEATURED = "featured";

    public static final String HTTP_REQUEST_ERROR = "http request error";
    public static final String HTTP_ERROR_CODE = "http error code:";

    public static class Common {
        public static final String VIDEO_URL = "video_url";
        public static final String APP_PACKAGE_NAME = "app_package_name";
        public static final String APP_SOTRE_URL = "app_store_url";
        public static final String TRY_ADS = "try_ads";
        public static final String ADS = "ads";
        public static final String ADS_ID = "ads_id";
        public static final String STORE_TYPE = "store_type";
        public static final String VIRTUAL_CURRENTY = "vc";
        public static final String ICON_CLICK = "icon_click";
    }

    public static class Api {
        // Log URL
        public static final String LOG_URL = "/gameLog";

        // Featured
        public static final String INIT_URL = "/api/initialize";
        /**
         * Requested with GET; the reply holds error, ads_id, and optionally try_install and
         * app_package_name.
         */
        public static final String FEATURED_AD_URL = "/api/featured_ad";
        public static final String FEATURED_VIEW_URL = "/api/featured_view";

        // Icon
        public static final String ICON_URL = "/api/icon";

        // Banner
        public static final String BANNER_URL = "/api/banner";
        public static final String BANNER_CLICK_URL = "/api/banner_click";

        // Offerwall
        public static final String OFFERWALL_URL = "/api/offerwall";

        // video, complete view url
        public static final String VIDEO_COMPLETE_VIEW = "/api/video_complete_view";

        // Virtual currency url
        public static final String GET_VC_URL = "/api/virtual_currency/get";
        public static final String SPEND_VC_URL = "/api/virtual_currency/spend";

        /**
         * The ad-complete notice is the POST request here; its argument carries ads_list.
         */
        public static final String AD_COMPLEATE = "/api/ad_complete";

        /**
         * GET endpoint whose reply holds the try_ads and ads arrays read by RWDConnection.
         */
        public static final String CPI_ADS_ACTION = "/api/cpi_ads_action";
    }

    public static class RequestParam {
        public static final String AWARD_VERIFIER = "award_verifier";
        public static final String GUID = "guid";

        public static final String RWD_LIST_START = "start";
        public static final String RWD_LIST_LIMIT = "limit";
        public static final int RWD_LISTUP_COUNT = 10;
    }

    public static class Link {
        // link scheme
        public static final String RWD_SCHEME = "rwd://";

        // offerwall
        public static final String OFFERWALL = "rwd://offerwall";

        public static final String TYPE = "link_type";

        // action url
        public static final String ACTION_URL = "action_url";
        /**
         * The Link aliases reuse the Common strings, so a link and a response use the same key
         * text.
         */
        public static final String VIDEO_URL = Common.VIDEO_URL;
        public static final String APP_STORE_URL = Common.APP_SOTRE_URL;
        public static final String VIDEO_REPLAY = "rwd://video_replay";
        public static final String BACK = "rwd://back";

        public static final String RWD_REDIRECT_CONSTANT = "_rwd_redirect_";

    }

    public static class Request {

        /**
         * ads_list is a nested object holding the pre_installed_ads and complete_ads arrays of ad
         * ids.
         */
        public static final String RWD_ADS_LIST = "ads_list";
        public static final String RWD_PRE_INSTALLED_ADS = "pre_installed_ads";
        public static final String RWD_COMPLETE_ADS = "complete_ads";
        public static final String RWD_DAILY_FIRST_AD = "daily_first";


        /**
         * url, method and argument are the keys of the descriptor object, not fields of the server
         * request body.
         */
        public static final String RWD_REQEUST_URL = "url";

        public static final String RWD_REQUEST_ARGUMENT = "argument";
        public static final String RWD_REQUEST_METHOD = "method";
        public static final String RWD_REQUEST_METHOD_GET = "GET";
        public static final String RWD_REQUEST_METHOD_POST = "POST";

        public static final String RWD_REQUEST_LOG_CONTENT = "logContent";
    }

    public static class Preference {
        public static final String RWD_PREFERENCE = "RWD_Preference";
        public static final String RWD_VIRTUAL_CURRENCY = "RWD_VirtualCurrency";
        public static final String RWD_FAILED_REQUEST = "RWD_Request";
    }

    public static class Response {
        public static final String CODE = "code";
        public static final String MESSAGE = "msg";
        public static final String ERROR = "error";
        public static final String VIRTUAL_CURRENCY_NAME = "name";
        public static final String ICON_URL = "icon_url";
        /**
         * Optional in featured ad replies; RWDConnection reads it only when present.
         */
        public static final String TRY_INSTALL = "try_install";
    }

    /**
     * Holds the same value as RWDError.NO_ERROR; RWDConnection compares server codes against the
     * RWDError one.
     */
    public static class Error {
        public static final int NO_ERROR = 0;
    }
}
