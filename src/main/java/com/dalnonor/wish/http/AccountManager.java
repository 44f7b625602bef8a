/*
 * Sends login and registration requests through the inherited HTTP client, which is seeded with
 * the user and session ids held in the shared cache. Responses go to the caller's handler.
 * writeFirst records a new id and session in both the cache and this client, and login and getUser
 * read the user record back from the cache by that id.
 */
package com.dalnonor.wish.http;

import android.content.Context;

import com.dalnonor.web.bean.UserBean;
import com.dalnonor.wish.app.WishConfig;
import com.dalnonor.wish.cache.CacheManager;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class AccountManager extends WishHttpClient {
    private CacheManager cacheManager;

    public AccountManager(Context ctx) {
        this.cacheManager = CacheManager.getInstance(ctx);
        this.setUserId(cacheManager.getUserId());
        this.setSessionId(cacheManager.getSessionId());
    }

    /**
     * The returned bean comes from the cache, not from this request's response, and is null when
     * no user id has been cached.
     */
    public UserBean login(String email, String password, String nickname,
            String imsi, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.add("email", email);
        params.add("password", password);
        params.add("nickname", nickname);
        params.add("imsi", imsi);

        String urlString = WishConfig.LOGIN;
        this.post(urlString, params, responseHandler);

        return cacheManager.getUserId() == null ? null : cacheManager
                .getUserBean(Long.valueOf(cacheManager.getUserId()).longValue());
    }

    public void register(String usrname, String imsi,
            AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.add("nickname", usrname);
        params.add("imsi", imsi);

        String urlString = WishConfig.REGISTER;
        this.post(urlString, params, responseHandler);
    }

    /**
     * Writing the cache matters because the other managers read their ids from it when they are
     * constructed.
     */
    public void writeFirst(String id, String sessionId) {
        cacheManager.putFirst(id, sessionId);

        this.setSessionId(sessionId);
        this.setUserId(id);
    }

    public UserBean getUser() {
        return (getUserId() != null) ? cacheManager.getUserBean(Long
                .valueOf(getUserId()).longValue()) : null;
    }
}
