/*
 * Builds user-profile requests (fetch, profile photo, edits, feedback) on the inherited HTTP
 * client. Each request carries the session id that the constructor loads from the shared cache.
 * Results come back through the caller's response handler. setUserBean writes a user record into
 * the cache, and getUser reads it back from there.
 */
package com.dalnonor.wish.http;

import android.content.Context;

import com.dalnonor.web.bean.UserBean;
import com.dalnonor.wish.app.WishConfig;
import com.dalnonor.wish.cache.CacheManager;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;

public class UserManager extends WishHttpClient {
    private CacheManager cacheManager;

    public UserManager(Context ctx) {
        cacheManager = CacheManager.getInstance(ctx);
        this.setUserId(cacheManager.getUserId());
        this.setSessionId(cacheManager.getSessionId());
    }

    /**
     * A null userId throws before any request is sent. Otherwise the returned bean is the cached
     * copy for that id, read from the cache rather than from this request's response.
     */
    public UserBean getUser(Long userId, AsyncHttpResponseHandler responseHandler) throws ParamsException {
        RequestParams params = new RequestParams();
        params.add("sessionId", this.getSessionId());
        if(userId == null) {
            throw new ParamsException();
        } else {
            params.add("userId", userId.toString());
        }
        
        String urlString = WishConfig.USER_GET;
        this.get(urlString, params, responseHandler);
        
        return cacheManager.getUserBean(userId);
    }
    
    public void setUserBean(UserBean ub) {
    	cacheManager.putUserBean(ub);
    }
    
    /**
     * A missing file throws ParamsException before anything is sent. The part is keyed by the
     * file's own name, so the form field name changes with the file name.
     */
    public void postProfilePhoto(File file, AsyncHttpResponseHandler responseHandler)
    		throws FileNotFoundException, ParamsException {
    	RequestParams params = new RequestParams();
        params.add("sessionId", this.getSessionId());
        if(!file.exists()) {
        	throw new ParamsException();
        } else {
        	params.put(file.getName(), file);
        }
        
        String urlString = WishConfig.USER_POST_PROFILEPHOTO;
        this.post(urlString, params, responseHandler);
    }
    
    /**
     * Only fields that are non-null and, for strings, non-empty are sent, so a call with all of
     * them empty posts just the session id.
     */
    public void modifyUser(String nickname, Character gender, String district, String email,
    		AsyncHttpResponseHandler responseHandler) {
    	RequestParams params = new RequestParams();
        params.add("sessionId", this.getSessionId());
        if(nickname != null && !nickname.equals("")) {
        	params.add("nickname", nickname);
        }
        if(gender != null) {
        	params.add("gender", gender.toString());
        }
        if(district != null && !district.equals("")) {
        	params.add("district", district);
        }
        if(email != null && !email.equals("")) {
        	params.add("email", email);
        }
        
        String urlString = WishConfig.USER_MODIFY;
        this.post(urlString, params, responseHandler);
    }
    
    /**
     * Neither field is required. Empty content and email are dropped without error, so the request
     * can carry only the session id.
     */
    public void feedback(String content, String replyEmail,
            AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.add("sessionId", this.getSessionId());
        if(content != null && !content.equals("")) {
        	params.add("content", content);
        }
        if(replyEmail != null && !replyEmail.equals("")) {
        	params.add("email", replyEmail);
        }
        
        String urlString = WishConfig.USER_FEEDBACK;
        this.post(urlString, params, responseHandler);
    }
}
