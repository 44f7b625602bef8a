/*
 * Builds the wish and comment requests (listings, posting with photo attachments, fetching,
 * liking, rocking and removing), all sent through the inherited HTTP client with the session id
 * loaded from the shared cache at construction. Responses go to the caller's handler. The set,
 * list-cached and remove-cache methods touch only the cache, and the get methods return the cached
 * copy alongside the network call. The timestamp stored via setLastTimestamp is what listWish and
 * listComment send when asked for updates only.
 */
package com.dalnonor.wish.http;

import android.content.Context;

import com.dalnonor.web.bean.CommentBean;
import com.dalnonor.web.bean.WishBean;
import com.dalnonor.wish.app.WishConfig;
import com.dalnonor.wish.cache.CacheManager;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public class WishManager extends WishHttpClient {
    private CacheManager cacheManager;

    public WishManager(Context ctx) {
        cacheManager = CacheManager.getInstance(ctx);
        this.setUserId(cacheManager.getUserId());
        this.setSessionId(cacheManager.getSessionId());
    }

    public void setWishBean(WishBean wb) {
        cacheManager.putWishBean(wb);
    }

    /**
     * Stores the timestamp that listWish and listComment later send as lastTimestamp when
     * stateUpdated is true.
     */
    public void setLastTimestamp(long lastTimestamp) {
        cacheManager.updateLasted(lastTimestamp);
    }

    /**
     * Pages newest-rocked first. A null startIndex becomes 0 and a null numResults becomes 10, so
     * calling with both null asks for the first ten.
     */
    public void listRockedWish(Integer startIndex, Integer numResults,
            AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.add("sessionId", this.getSessionId());
        params.add("sortField", "dateRocked");
        params.add("sortOrder", "desc");

        if (startIndex != null) {
            params.add("startIndex", startIndex.toString());
        } else {
            params.add("startIndex", "0");
        }
        if (numResults != null) {
            params.add("numResults", numResults.toString());
        } else {
            params.add("numResults", "10");
        }

        String urlString = WishConfig.WISH_LIST_ROCKED;
        this.get(urlString, params, responseHandler);
    }

    /**
     * Same paging defaults as listRockedWish but ordered by comment date. With stateUpdated the
     * cached last timestamp is added, so whatever setLastTimestamp stored last is what gets sent.
     */
    public void listWish(Integer startIndex, Integer numResults,
            boolean stateUpdated, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.add("sessionId", this.getSessionId());
        params.add("sortField", "dateCommented");
        params.add("sortOrder", "desc");

        if (startIndex != null) {
            params.add("startIndex", startIndex.toString());
        } else {
            params.add("startIndex", "0");
        }
        if (numResults != null) {
            params.add("numResults", numResults.toString());
        } else {
            params.add("numResults", "10");
        }
        if(stateUpdated) {
        	params.add("lastTimestamp", String.valueOf(cacheManager.getLastTimestamp()));
        }

        String urlString = WishConfig.WISH_LIST;
        this.get(urlString, params, responseHandler);
    }

    /**
     * Reads only the local cache: no request is made and no handler is involved.
     */
    public List<WishBean> listCachedWish(Integer startIndex, Integer numResults) {
        return cacheManager.listWish(startIndex, numResults);
    }

    public void postWish(String content, Float longitude, Float latitude,
            String location, boolean isAnonymous, String anonymousName,
            Long shelf, List<File> files, AsyncHttpResponseHandler responseHandler)
            throws ParamsException, FileNotFoundException {
        RequestParams params = new RequestParams();
        params.add("sessionId", this.getSessionId());
        // At least one of text or attachments is required. A null or empty content together with a
        // null or empty file list throws before anything is sent.
        if ((content == null || content.equals(""))
                && (files == null || files.size() == 0)) {
            throw new ParamsException("content or files ");
        }
        if (content != null && !content.equals("")) {
            params.add("content", content);
        }
        if (longitude != null)
            params.add("longitude", longitude.toString());
        if (latitude != null)
            params.add("latitude", latitude.toString());
        if (location != null && !location.equals(""))
            params.add("location", location);
        // isAnonymous is always sent, while anonymousName goes only with an anonymous post, so a
        // name given for a public post is dropped.
        params.add("isAnonymous", String.valueOf(isAnonymous));
        if (isAnonymous && anonymousName != null) {
            params.add("anonymousName", anonymousName);
        }
        if (shelf != null) {
            params.add("shelf", shelf.toString());
        }
        // attach files while the total attached so far is below 10 MB
        long filesSize = 0;
        if (files != null) {
            for (File file : files) {
                // The limit is checked against the total before the current file is added, so the
                // last file taken may push the total past it. For example, with a 10 MB limit and
                // files of 6, 5 and 3 MB, the first two are attached (0 and 6 are both below 10)
                // and the total reaches 11. The 3 MB file is then skipped, as is every later file.
                if (filesSize < WishConfig.POST_PHOTOS_TOTAL_SIZE) {
                    // put can throw FileNotFoundException for a missing file, which propagates to
                    // the caller. Parts are keyed by file name.
                    params.put(file.getName(), file);
                    filesSize += file.length();
                }
            }
        }

        String urlString = WishConfig.WISH_POST;
        this.post(urlString, params, responseHandler);
    }

    /**
     * A null wishId throws before sending. The returned bean is read from the cache, not from this
     * request's response, which reaches only the handler.
     */
    public WishBean getWish(Long wishId, AsyncHttpResponseHandler responseHandler)
            throws ParamsException {
        RequestParams params = new RequestParams();
        params.add("sessionId", this.getSessionId());
        if (wishId == null) {
            throw new ParamsException();
        } else {
            params.add("wishId", wishId.toString());
        }

        String urlString = WishConfig.WISH_GET;
        this.get(urlString, params, responseHandler);

        return cacheManager.getWishBean(wishId);
    }

    /**
     * Lists by creation date, newest first, with the same 0 and 10 defaults as the other wish
     * listings.
     */
    public void listMyWish(Integer startIndex, Integer numResults,
    		AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.add("sessionId", this.getSessionId());
        params.add("sortField", "dateCreated");
        params.add("sortOrder", "desc");

        if (startIndex != null) {
            params.add("startIndex", startIndex.toString());
        } else {
            params.add("startIndex", "0");
        }
        if (numResults != null) {
            params.add("numResults", numResults.toString());
        } else {
            params.add("numResults", "10");
        }

        String urlString = WishConfig.WISH_LIST_MY;
        this.get(urlString, params, responseHandler);
    }

    /**
     * Coordinates and location are each optional. With all three absent, the request carries only
     * the session id.
     */
    public void rockingWish(String location, Float longitude, Float latitude,
    		AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.add("sessionId", this.getSessionId());
        if (longitude != null)
            params.add("longitude", longitude.toString());
        if (latitude != null)
            params.add("latitude", latitude.toString());
        if (location != null && !location.equals(""))
            params.add("location", location);

        String urlString = WishConfig.WISH_ROCKING;
        this.get(urlString, params, responseHandler);
    }

    public void postComment(String content, Long wishId, List<File> files,
            AsyncHttpResponseHandler responseHandler) throws ParamsException, FileNotFoundException {
        RequestParams params = new RequestParams();
        params.add("sessionId", this.getSessionId());
        if ((content == null || content.equals("")) && (files == null || files.size() == 0)) {
            throw new ParamsException("content or files ");
        }
        if (content != null && !content.equals("")) {
            params.add("content", content);
        }
        // attach files while the total attached so far is below 10 MB
        long filesSize = 0;
        if (files != null) {
            for (File file : files) {
            	// Same running-total rule as postWish: a file is attached only while the size
            	// already attached is below the limit, so the final attached file can overshoot
            	// it.
            	if (filesSize < WishConfig.POST_PHOTOS_TOTAL_SIZE) {
	                params.put(file.getName(), file);
	                filesSize += file.length();
                }
            }
        }
        // wishId is checked after the files are attached but still before the request is posted,
        // so a null id sends nothing.
        if(wishId == null) {
        	throw new ParamsException("wishId is needed");
        }
        params.add("wishId", wishId.toString());
        
        String urlString = WishConfig.WISH_COMMENT;
        this.post(urlString, params, responseHandler);
    }

    /**
     * Unlike the wish listings, wishId is optional here and the default page size is 20.
     * stateUpdated adds the same cached timestamp that listWish uses.
     */
    public void listComment(Long wishId, Integer startIndex, Integer numResults, boolean stateUpdated,
            AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.add("sessionId", this.getSessionId());
        params.add("sortField", "dateCreated");
        params.add("sortOrder", "desc");
        if(wishId != null) {
        	params.add("wishId", wishId.toString());
        }
        if (startIndex != null) {
            params.add("startIndex", startIndex.toString());
        } else {
            params.add("startIndex", "0");
        }
        if (numResults != null) {
            params.add("numResults", numResults.toString());
        } else {
            params.add("numResults", "20");
        }
        if(stateUpdated) {
        	params.add("lastTimestamp", String.valueOf(cacheManager.getLastTimestamp()));
        }

        String urlString = WishConfig.WISH_COMMENT_LIST;
        this.get(urlString, params, responseHandler);
    }

    /**
     * Cache-only read of comments for a wish; no request is sent.
     */
    public List<CommentBean> listCacheComment(Long wishId, Integer startIndex,
            Integer numResults) {
        return cacheManager.listComment(wishId, startIndex, numResults);
    }
    
    /**
     * Only commentId is validated and sent. wishId is used solely for the cache lookup of the
     * returned bean, so a null wishId still sends the request.
     */
    public CommentBean getComment(Long wishId, Long commentId, AsyncHttpResponseHandler responseHandler) throws ParamsException {
    	RequestParams params = new RequestParams();
    	params.add("sessionId", this.getSessionId());
    	if(commentId == null) {
    		throw new ParamsException();
    	} else {
    		params.add("commentId", commentId.toString());
    	}
    	
    	String urlString = WishConfig.WISH_COMMENT_GET;
    	this.get(urlString, params, responseHandler);
    	
    	return cacheManager.getCommentBean(wishId, commentId);
    }
    
    public void setCommentBean(CommentBean cb) {
    	cacheManager.putCommentBean(cb);
    }

    public void likeWish(Long wishId, AsyncHttpResponseHandler responseHandler) throws ParamsException {
        RequestParams params = new RequestParams();
        params.add("sessionId", this.getSessionId());
        if (wishId == null) {
            throw new ParamsException();
        } else {
            params.add("wishId", wishId.toString());
        }

        String urlString = WishConfig.WISH_LIKE;
        this.post(urlString, params, responseHandler);
    }
    
    /**
     * Sends the removal request only; the cached wish stays until removeCache is called for the
     * same id.
     */
    public void remove(Long wishId, AsyncHttpResponseHandler responseHandler) throws ParamsException {
    	RequestParams params = new RequestParams();
        params.add("sessionId", this.getSessionId());
        if (wishId == null) {
            throw new ParamsException();
        } else {
            params.add("wishId", wishId.toString());
        }

        String urlString = WishConfig.WISH_REMOVE;
        this.post(urlString, params, responseHandler);
    }
    
    /**
     * Drops the wish from the local cache without contacting the server.
     */
    public void removeCache(Long wishId) {
    	cacheManager.removeWishBean(wishId);
    }
}
