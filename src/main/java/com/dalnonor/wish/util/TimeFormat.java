/*
 * Turns timestamps into short Chinese display text: the time since a wish was posted, and the time
 * left before it expires. The expiry moment is the creation time plus the shelf value, both in
 * milliseconds.
 */
package com.dalnonor.wish.util;

import android.text.format.DateFormat;

import com.dalnonor.web.bean.WishBean;

import java.util.Date;

public class TimeFormat {

	public static String formatToString(Date now, Date wishbeanDate){
		// Elapsed time is bucketed as under 2 minutes, then whole minutes, hours and days
		// (truncated), then a month-day date after 7 days; for example, 150 minutes gives "2小时前".
		// A future date falls into the first bucket.
		if(now.getTime()-wishbeanDate.getTime()<2*60*1000)
			return "刚刚";
		else if(now.getTime()-wishbeanDate.getTime()<60*60*1000)
			return (now.getTime()-wishbeanDate.getTime())/(60*1000)+"分钟前";
		else if(now.getTime()-wishbeanDate.getTime()<24*60*60*1000)
			return (now.getTime()-wishbeanDate.getTime())/(60*60*1000)+"小时前";
		else if(now.getTime()-wishbeanDate.getTime()<7*24*60*60*1000)
			return (now.getTime()-wishbeanDate.getTime())/(24*60*60*1000)+"天前";
		else//MM月dd日
            return DateFormat.format("MM月dd日", wishbeanDate).toString();
	}
	public static String getExpiredText(Date now, WishBean wishbean){
		String text="";
		long timenow=now.getTime();
		long timeExpre=wishbean.getDateCreated().getTime()+wishbean.getShelf();
		// Exactly one hour left falls through to the minutes branch and shows 60 minutes, while 90
		// minutes left shows 1 hour.
		if(timeExpre-timenow>=24*60*60*1000){
			text=(timeExpre-timenow)/(24*3600*1000)+"天";
		}else if(timeExpre-timenow>60*60*1000){
			text=(timeExpre-timenow)/(3600*1000)+"小时";
		}else if(timeExpre-timenow>2*60*1000){
			text=(timeExpre-timenow)/(60*1000)+"分钟";
		}else if(timeExpre-timenow>0){
			text="马上";
		}else
			text="过期了";
		return text;		
	}
	/**
	 * @description 返回wish的过期状态
	 * @param now
	 * @param wishbean
	 * @return -1为已过期，1未过期，2即将过期（剩余不足半小时）
	 */
	public static int hasExpried(Date now, WishBean wishbean){
		int expried=0;
		long timenow=now.getTime();
		long timeExpre=wishbean.getDateCreated().getTime()+wishbean.getShelf();
		// 3600*1000/2 is 1,800,000 ms; exactly 30 minutes left counts as about to expire (2), not
		// 1.
		if(timeExpre-timenow>3600*1000/2){//剩余时间超过半小时
			expried=1;
		}
		else if(timeExpre-timenow<=3600*1000/2&&timeExpre-timenow>0){
			expried=2;
		}else if(timeExpre-timenow<=0){
			expried=-1;
		}
		return expried;
	}
}
