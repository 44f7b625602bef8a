/*
 * Holds process-wide state for the app. On start it restores the saved user through AccountManager
 * and then configures the shared image loader. It also keeps a server clock: setServerCurrentTime
 * stores a server timestamp together with the device time at that moment, and getServerCurrentTime
 * adds the time elapsed since then.
 */
package com.dalnonor.wish.app;

import android.app.Application;
import android.content.Context;

import com.dalnonor.web.bean.UserBean;
import com.dalnonor.wish.http.AccountManager;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.Date;

public class WishApplication extends Application {
	private UserBean user;
	/**
	 * -1 means no server time has been set yet, and getServerCurrentTime then returns -1
	 * unchanged.
	 */
	private long serverCurrentTime = -1L;
	/**
	 * Only the setter assigns this, together with serverCurrentTime, so it is set whenever that
	 * value is not -1.
	 */
	private Date terminalCurrentTime;
	private AccountManager accountManager;

	@Override
	public void onCreate() {
		super.onCreate();
		// The user is restored before the image loader is set up, so it is ready as soon as
		// onCreate ends.
		loadCache();
		initImageLoader(getApplicationContext());
	}

	private void initImageLoader(Context context) {
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheInMemory(true).build();
		// Images load on 3 threads at priority 3 (5 minus 2), newest request first (LIFO), and
		// disc files are named by MD5.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory().threadPoolSize(3)
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.defaultDisplayImageOptions(defaultOptions).writeDebugLogs()
				.build();
		// Display calls need this init, which is why onCreate does it.
		ImageLoader.getInstance().init(config);
	}

	private void loadCache() {
		accountManager = new AccountManager(this);
		setUser(accountManager.getUser());
	}

	// Not getUser(): Context already has a getUser() that returns a UserHandle.
	public UserBean getUserBean() {
		return user;
	}

	public void setUser(UserBean user) {
		this.user = user;
	}

	public long getServerCurrentTime() {
		long result = serverCurrentTime;
		if (result != -1L) {
			/* 自服务端同步时间开始计算时间差 */
			long deltaTime = new Date().getTime()
					- terminalCurrentTime.getTime();
			// For example, if 1,000,000 was set and 5,000 ms have passed on the device, this
			// returns 1,005,000.
			result = serverCurrentTime + deltaTime;
		}
		return result;
	}

	public void setServerCurrentTime(long serverCurrentTime) {
		this.serverCurrentTime = serverCurrentTime;
		this.terminalCurrentTime = new Date();
	}

	public void finish() {
		// This ends the whole process, not only the current screen.
		System.exit(0);
	}
}
