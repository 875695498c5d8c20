/*
 * Reads the app's channel value from the manifest meta-data key WELRERIO_PID and turns it into
 * either an integer channel id or a short display suffix. It also holds comma-list string helpers
 * and mode flags. getChannel is the single source for both mappings, and each call re-reads the
 * package meta-data rather than caching it. init calls getChId but discards the result, then sets
 * the APK mode flag.
 */
package com.welrerio.homeani;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.util.ArrayList;

public final class Tools {
    /**
     * Channel ids returned by getChId; ICM also doubles as the fallback for empty or unrecognized
     * channels.
     */
    public static final int WELRERIO_PID_CH_ICM	=	1;
    public static final int WELRERIO_PID_CH_EG     =   2;
    public static final int WELRERIO_PID_CH_RSTR	=	3;
    public static final int WELRERIO_PID_CH_IAC 	=   4;
    public static final int WELRERIO_PID_CH_IAM	=	5;
    public static final int WELRERIO_PID_CH_IWD    =	6;
    public static final int WELRERIO_PID_CH_IBA	=	7;
    public static final int WELRERIO_PID_CH_INO	=	8;

    private static final String COMMA = ",";
    private static final String META_WELRERIO_PID = "WELRERIO_PID";
    private static final String TAG = "Tools";
	
    /**
     * Value returned by ifSupportPkgApkMode; init sets it to true again.
     */
    private static boolean IF_SUPPORT_PKG_APK = true;

    public static void init(Context context) {
        getChId(context);
        IF_SUPPORT_PKG_APK = true;
    }
	
	/**
	 * Any parse failure returns defaultV, including null, non-numeric or out-of-int-range input.
	 * For example, "12" gives 12, while "x" with default 5 gives 5.
	 */
	public static int getIntFromString(String str, int defaultV){
		int V = defaultV;
		try{
			V = Integer.parseInt(str);
		}catch(Exception e){
		}
		return V;
	}

    /**
     * Pieces are not trimmed, so "a, b" yields "a" and " b". String.split drops trailing empty
     * pieces, so "a,," yields ["a"], and "," yields no pieces, which returns null.
     */
    public static ArrayList<String> getArrayListFromString(String strArray){
        ArrayList<String> strs = null;
        if(strArray == null || strArray.equals("")) return null;
        String[] strsTmp = strArray.split(COMMA);
        if(strsTmp == null || strsTmp.length <= 0) return null;
        strs = new ArrayList<String>();
        for(String str : strsTmp){
            strs.add(str);
        }
        return strs;
    }

    /**
     * Joins with ", " (comma plus space), so the result does not round-trip exactly through
     * getArrayListFromString. A null or empty list gives null, and null elements are written as
     * "null".
     */
    public static String toString(ArrayList<String> strs){
        String str = null;
        if(strs == null || strs.size() <= 0) return str;
        str="";
        int i = 0;
        for(String temStr : strs){
            if(i != 0){
                str = str + ", ";
            }
            str = str + temStr;
            i ++;
        }
        return str;
    }

    /**
     * Returns null when the meta-data lookup throws, when the meta-data bundle is absent (the
     * resulting exception is caught), or when the key is missing.
     */
    public static String getChannel(Context context) {
        String pid = null;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            pid = ai.metaData.getString(META_WELRERIO_PID);
        } catch (Exception e) {
        }
        return pid;
    }
    
    /**
     * Suffix for the channel; "androidgp", unknown values and empty channels all give "".
     */
    public static String getDisplayableChannel(Context context){
    	String channel = getChannel(context);
    	if(TextUtils.isEmpty(channel)) return "";
    	if(channel.equals("androidmm")) return "_ICM";
    	else if(channel.equals("androidgp")) return "";
    	else if(channel.equals("androidrstr")) return "_RSTR";
    	else if(channel.equals("androidappcn")) return "_IAC";
    	else if(channel.equals("androidandmkt")) return "_IAM";
    	else if(channel.equals("androidwdj")) return "_IWD";
    	else if(channel.equals("androidbdapp")) return "_IBA";
    	else if(channel.equals("androidno")) return "_INO";
    	
    	return "";
    }

    /**
     * Starts from 1, so an empty channel, an unrecognized channel and "androidmm" all yield the
     * same id.
     */
    public static int getChId(Context context) {
        int chId = 1;
        String channel = getChannel(context);
        if (TextUtils.isEmpty(channel)) {
            return chId;
        }

        if(channel.equals("androidmm")){
        	chId = WELRERIO_PID_CH_ICM;
        } else if (channel.equals("androidgp")) {
            chId = WELRERIO_PID_CH_EG;
        } else if (channel.equals("androidrstr")) {
            chId = WELRERIO_PID_CH_RSTR;
        } else if (channel.equals("androidappcn")) {
            chId = WELRERIO_PID_CH_IAC;
        } else if (channel.equals("androidandmkt")){
            chId = WELRERIO_PID_CH_IAM;
        } else if (channel.equals("androidwdj")) {
            chId = WELRERIO_PID_CH_IWD;
        } else if(channel.equals("androidbdapp")){
            chId = WELRERIO_PID_CH_IBA;
        } else if(channel.equals("androidno")){
            chId = WELRERIO_PID_CH_INO;
        }
        
        return chId;
    }
    
    public static boolean ifSupportPkgApkMode(){
        return IF_SUPPORT_PKG_APK;
    }

    public static boolean ifSupportPkgZipMode(){
        return true;
    }

    public static boolean verifyThemeSignatureByDir(String th_dir, Context context){
        return true;
    }

    public static boolean verifyThemeSignatureByZip(String th_zip){
        return true;
    }
}
