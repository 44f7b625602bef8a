/*
 * Fetches the subscriber ID from the telephony service and caches it in a static field shared by
 * both methods.
 */
package com.dalnonor.wish.util;

import android.content.Context;
import android.telephony.TelephonyManager;

public class ParameterTool {
	private static String imsi="";
    public static String getIMSI(Context context){
    	// A null or empty cache triggers a fresh lookup; when the SIM isn't ready the cache
    	// becomes null, so the next call asks again.
    	if(imsi==null || imsi.equals("")){
			TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if(telManager.getSimState()==TelephonyManager.SIM_STATE_READY){			
				imsi=telManager.getSubscriberId();
			}else{
				imsi=null;
			}
    	}
		return imsi;
    }
    public static boolean hasIMSI(Context context){
    	if(imsi==null || imsi.equals("")){
			TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if(telManager.getSimState()==TelephonyManager.SIM_STATE_READY){			
				// Returns true as soon as the SIM is ready and caches whatever ID the service
				// reports.
				imsi=telManager.getSubscriberId();
				return true;
			}else
				return false;
    	}else
    		return true;
    }
}
