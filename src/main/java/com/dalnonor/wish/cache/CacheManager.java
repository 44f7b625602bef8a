/*
 * Two-level cache for wishes, users and comments. Each type has its own MemoryCache keyed by the
 * id as a string, backed by a DBCache. Reads try memory first and then the database, and the
 * author's UserBean is attached by looking up the stored user id. Writes store the author as well.
 * The login user id, session id and newest timestamp are also kept in SharedPreferences and loaded
 * once when the object is built.
 */
package com.dalnonor.wish.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalnonor.web.bean.CommentBean;
import com.dalnonor.web.bean.UserBean;
import com.dalnonor.web.bean.WishBean;
import com.dalnonor.wish.app.WishConfig;

import java.util.List;

public class CacheManager {

	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static CacheManager instance;
	private String userId;
	private String sessionId;
	private Long lastTimestamp;
	private SharedPreferences mSharedPre;
	private SharedPreferences.Editor mEditor;
	/**
	 * Never changed here, so the database branches always run.
	 */
	private boolean hasFileCache = true;
	private Context context;
	private DBCache dbCache;
	private MemoryCache<WishBean> wishMemoryCache;
	private MemoryCache<UserBean> userMemoryCache;
	private MemoryCache<CommentBean> commentMemoryCache;

	private CacheManager(Context ctx) {
		this.context = ctx;
		this.wishMemoryCache = new MemoryCache<WishBean>();
		this.userMemoryCache = new MemoryCache<UserBean>();
		this.commentMemoryCache = new MemoryCache<CommentBean>();
		// The stored login values are read before DBCache is created.
		initUser();
		this.dbCache = new DBCache(ctx);
	}

	private void initUser() {
		mSharedPre = context.getSharedPreferences(WishConfig.SHAREDNAME,
				Context.MODE_PRIVATE);
		// This one editor is reused for every write, and each write ends with a synchronous
		// commit.
		mEditor = mSharedPre.edit();
		userId = mSharedPre.getString(WishConfig.USERID, null);
		sessionId = mSharedPre.getString(WishConfig.SESSIONID, null);
		// Reads as -1 if no timestamp was ever saved, so the first positive value always replaces
		// it.
		lastTimestamp = mSharedPre.getLong(WishConfig.LAST_TIMESTAMP, -1L);
	}

	public static CacheManager getInstance(Context ctx) {
		if (instance == null) {
			// Only the first caller's context is kept; contexts passed in later calls are ignored.
			instance = new CacheManager(ctx);
		}
		return instance;
	}

	public String getUserId() {
		return userId;
	}

	public String getSessionId() {
		return sessionId;
	}

	public Long getLastTimestamp() {
		return lastTimestamp;
	}

	public void updateLasted(long lastTimestamp) {
		// The timestamp only moves forward: with 500 stored, a call with 400 is ignored and a call
		// with 600 is saved.
		if (lastTimestamp > this.lastTimestamp) {
			mEditor.putLong(WishConfig.LAST_TIMESTAMP, lastTimestamp);
			mEditor.commit();
			this.lastTimestamp = lastTimestamp;
		}
	}

	public void putFirst(String userId, String sessionId) {
		mEditor.putString(WishConfig.USERID, userId);
		mEditor.putString(WishConfig.SESSIONID, sessionId);
		mEditor.commit();

		this.userId = userId;
		this.sessionId = sessionId;
	}

	/**
	 * 获取愿望列表
	 * @param startIndex 起始索引
	 * @param num 查询个数
	 * @return 愿望列表
	 */
	public List<WishBean> listWish(int startIndex, int num) {
			// Lists come straight from the database, and memory is only used for each wish's user
			// lookup.
			List<WishBean> wishes = dbCache.listWish(startIndex, num);
			for (WishBean wish : wishes){
				long userId = wish.getUserId();
				UserBean user = getUserBean(userId);
				if (user != null) {
					wish.setUser(user);
				}
			}
		return wishes;
	}

	/**
	 * 获取愿望详情（无评论列表）
	 * @param id 愿望id
	 * @return 愿望详情
	 */
	public WishBean getWishBean(long id) {
		WishBean wishBean = wishMemoryCache.get(String.valueOf(id));
		// The database is read only when memory has no entry.
		if (wishBean == null && hasFileCache) {
			wishBean = dbCache.getWishBean(id);
		}
		if (wishBean == null) {
			return null;
		}
		long userId = wishBean.getUserId();
		UserBean user = getUserBean(userId);
		if (user != null) {
			wishBean.setUser(user);
		}
		return wishBean;
	}

	/**
	 * 保存愿望独立信息
	 * @param wishBean 愿望
	 */
	public void putWishBean(WishBean wishBean) {
		wishMemoryCache.put(String.valueOf(wishBean.getId()), wishBean);
		// The wish needs a non-null comment date, because it is used to move lastTimestamp
		// forward.
		updateLasted(wishBean.getDateCommented().getTime());
		if (hasFileCache) {
			dbCache.putWish(wishBean);
			// The wish needs a non-null user, because putUserBean calls getId on it; storing that
			// user lets later getWishBean calls attach it.
			putUserBean(wishBean.getUser());
		}
	}

	/**
	 * 删除愿望
	 * @param id 愿望id
	 */
	public void removeWishBean(long id) {
		wishMemoryCache.remove(String.valueOf(id));
		if (hasFileCache) {
			dbCache.removeWish(id);
		}
	}

	/**
	 * 获取用户信息
	 * @param id 用户id
	 * @return 用户信息
	 */
	public UserBean getUserBean(long id) {
		UserBean userBean = userMemoryCache.get(String.valueOf(id));
		if (userBean == null) {
			// The database is tried for users on every memory miss, whatever hasFileCache says;
			// the result can still be null.
			userBean = dbCache.getUser(id);
		}
		return userBean;
	}

	/**
	 * 保存用户信息
	 * @param userBean 用户信息
	 */
	public void putUserBean(UserBean userBean) {
		// The key is the id as text, so id 42 is stored under "42". Wishes, users and comments
		// have separate maps, so equal ids do not clash.
		userMemoryCache.put(String.valueOf(userBean.getId()), userBean);
		if (hasFileCache) {
			dbCache.putUser(userBean);
		}
	}

	/**
	 * 删除用户信息
	 * @param id 用户id
	 */
	public void removeUserBean(long id) {
		userMemoryCache.remove(String.valueOf(id));
		if (hasFileCache) {
			dbCache.removeUser(id);
		}
	}

	/**
	 * 获取评论详情
	 * @param wishId 愿望id
	 * @param id 评论id
	 * @return 评论详情
	 */
	public CommentBean getCommentBean(long wishId, long id) {
		// Only the comment id is used for the lookup.
		CommentBean commentBean = commentMemoryCache.get(String.valueOf(id));
		if (commentBean == null && hasFileCache) {
			commentBean = dbCache.getComment(id);
		}
		if (commentBean == null) {
			return null;
		}

		long userId = commentBean.getUserId();
		UserBean userBean = getUserBean(userId);
		if (userBean != null) {
			commentBean.setUserBean(userBean);
		}
		return commentBean;
	}

	/**
	 * 保存评论详情
	 * @param commentBean 评论详情
	 */
	public void putCommentBean(CommentBean commentBean) {
		commentMemoryCache.put(String.valueOf(commentBean.getId()), commentBean);
		if (hasFileCache) {
			dbCache.putComment(commentBean);
			// The comment's UserBean must be non-null, because putUserBean reads its id.
			putUserBean(commentBean.getUserBean());
		}
	}

	/**
	 * 删除评论详情
	 * @param wishId 愿望id
	 * @param id 评论id
	 */
	public void removeCommentBean(Long wishId, long id) {
		commentMemoryCache.remove(String.valueOf(id));
		if (hasFileCache) {
			dbCache.removeComment(id);
		}
	}

	/**
	 * 获取评论列表
	 * @param wishId 愿望id
	 * @param startIndex 起始索引
	 * @param numResults 查询个数
	 * @return 评论列表
	 */
	public List<CommentBean> listComment(Long wishId, Integer startIndex,
										 Integer numResults) {
		// As with listWish, the list comes from the database, and each comment's author is looked
		// up through getUserBean.
		List<CommentBean> comments = dbCache.listComment(wishId, startIndex, numResults);
		for (CommentBean commentBean : comments){
			long userId = commentBean.getUserId();
			UserBean userBean = getUserBean(userId);
			if (userBean != null) {
				commentBean.setUserBean(userBean);
			}
		}
		return comments;
	}
}
