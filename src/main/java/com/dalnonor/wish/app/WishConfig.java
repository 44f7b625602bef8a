/*
 * Constants the app shares: the preferences file and its key names, cache sub-paths, key strings
 * for passing values, server endpoint URLs and an upload size limit.
 */
package com.dalnonor.wish.app;

public class WishConfig {

    /**
     * CacheManager opens the SharedPreferences file with this name.
     */
    public static final String SHAREDNAME = "wishort";
    public static final int HTTP_PORT = 80;
    public static final int HTTPS_PORT = 8443;

    /**
     * CacheManager uses these three as keys inside that preferences file.
     */
    public static final String LAST_TIMESTAMP = "last_timestamp";
    public static final String USERID = "userId";
    public static final String SESSIONID = "sessionId";
    /**
     * Path segments, each ending in a slash so further names can be appended directly.
     */
    public static final String USER_BEAN_PATH = "user/";
    public static final String WISH_BEAN_PATH = "wish/";
    public static final String COMMENT_BEAN_PATH = "comment/";
    public static final String IMAGE_PATH = "images/";
    public static final String WISH_INDEX = "wish_index";

    /**
     * These are only key strings; the values stored under them come from elsewhere.
     */
    public static final String PASS_PHOTO_FILES = "photo_files";
    public static final String PASS_PHOTO_NAME = "photo_name";
    public static final String PASS_COMMENT_BEAN = "pass_comment_bean";
    public static final String PASS_MCURRENTITEM = "current_item";
    public static final String PASS_CLIPPING_PATH = "path";
    public static final String PASS_WISH_BEAN = "tran_wish_bean";
    public static final String PASS_NICKNAME = "pass_nickname";


    public static final String ADDIMAGE_BG = "select";
    public static final String FILE_CACHE_PATH = "/wishort/";

    /** The server and the photo host; Java system properties can point them elsewhere. */
    public static final String BASE_URL = System.getProperty("wish.server", "http://203.0.113.10/");
    /**
     * Like BASE_URL, this is read once when the class loads, so a system property set later has no
     * effect.
     */
    public static final String PHOTO_URL = System.getProperty("wish.photo", "http://203.0.113.1/");


    /**
     * Each endpoint is built once at class load by joining BASE_URL with a path. The default
     * BASE_URL ends in a slash, so LOGIN becomes the host root plus "account/login". A wish.server
     * value needs the same trailing slash, or the host and path run together.
     */
    public static final String LOGIN = BASE_URL + "account/login";
    public static final String REGISTER = BASE_URL + "account/register";
    public static final String USER_MODIFY = BASE_URL + "user/modify";
    public static final String USER_GET = BASE_URL + "user/get";
    public static final String USER_POST_PROFILEPHOTO = BASE_URL + "user/postProfilePhoto";
    public static final String USER_FEEDBACK = BASE_URL + "user/feedback";

    public static final String WISH_GET = BASE_URL + "wish/get";
    public static final String WISH_LIST_MY = BASE_URL + "wish/listMy";
    public static final String WISH_LIST_ROCKED = BASE_URL + "wish/listRocked";
    public static final String WISH_POST = BASE_URL + "wish/post";
    public static final String WISH_LIST = BASE_URL + "wish/list";
    public static final String WISH_ROCKING = BASE_URL + "wish/rocking";
    public static final String WISH_LIKE = BASE_URL + "wish/like";
    public static final String WISH_REMOVE = BASE_URL + "wish/remove";
    public static final String WISH_COMMENT_LIST = BASE_URL + "wish/comment/list";
    public static final String WISH_COMMENT = BASE_URL + "wish/comment";
    public static final String WISH_COMMENT_GET = BASE_URL + "wish/comment/get";

    /**
     * 1024 × 1024 × 10 = 10,485,760 bytes, computed as an int and widened to long.
     */
    public static final long POST_PHOTOS_TOTAL_SIZE = 1024 * 1024 * 10;

    public static class Config {
        /**
         * A compile-time constant, so code guarded by it is fixed when the app is built.
         */
        public final static boolean DEVELOPER_MODE = false;
    }
}
