/*
 * Answers two connectivity questions from the ConnectivityManager's active network: whether any
 * network is usable and whether it is Wi-Fi. Both methods query the system service on every call
 * and keep no state.
 */
package com.dalnonor.wish.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetWorkUtil {
    /**  
     * 当前网络是否可用
     *   
     * @param Context context  
     * @return boolean  
     */    
      public static boolean netWorkConnection(Context context){   
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);    
            NetworkInfo networkinfo = manager.getActiveNetworkInfo();
            // No active network and an active network reported unavailable both count as not
            // connected.
            if(networkinfo==null||!networkinfo.isAvailable()){
               return false;
           }
           return  true;
    }
      /**  
       * 判断当前网络是否为wifi
       *   
       * @param Context context  
       */    
        public static boolean isWifi(Context context){
               boolean flag=false;
               ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);    
               NetworkInfo networkinfo = manager.getActiveNetworkInfo();
               // Only an available active network of type TYPE_WIFI yields true; mobile or any
               // other type leaves the flag false.
               if(networkinfo!=null && networkinfo.isAvailable()){
                   //当前连接的网络类型
                   int type = networkinfo.getType();
                   switch(type){
                       case ConnectivityManager.TYPE_WIFI:
                       {
                           flag=true;
                       }
                           break;
                   }
               } 
              return flag;
      }
}
