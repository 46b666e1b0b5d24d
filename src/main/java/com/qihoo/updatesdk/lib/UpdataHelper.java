/*
 * Eager singleton that sets up the update SDK once from the application context, registers the
 * update manager and a download-tip listener with the download manager, and applies a title
 * colour. The two update entry points hand a non-empty url to either the manual dialog or the
 * automatic checker, and both rely on init having run first.
 */
package com.qihoo.updatesdk.lib;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import com.qihoo.download.DownloadManager;
import com.qihoo.update.UpdateManager;
import com.qihoo.updatesdk.ui.StyleManager;
import com.qihoo.util.ContextHolder;
import com.qihoo.util.DebugLog;

public class UpdataHelper {
	
	private static UpdataHelper mInstance = new UpdataHelper();
    public static UpdataHelper getInstance(){
    	return mInstance;
    }
    
    private Context mAppContext;
    
    /**
     * Guards the whole setup, so later init calls are ignored and the first call's context and
     * colour stay in effect.
     */
    private boolean inited = false;
    public void init(Context context, int titleBackground){
    	if(!inited){
    		DebugLog.log("");
    		inited = true;
	    	mAppContext = context.getApplicationContext();
			ContextHolder.init(context.getApplicationContext());
			DebugLog.init(context.getApplicationContext());
			UpdateManager.getInstance().init(mAppContext);
			DownloadManager.getInstance().addListener(UpdateManager.getInstance());
			DownloadManager.getInstance().addListener(new DownloadTipListener(mAppContext.getPackageName()));
			// -1 selects the default title background colour
			if(titleBackground == -1)titleBackground = Color.parseColor("#0A93DB");
			StyleManager.getInstance().init(mAppContext, titleBackground);
    	}
    }
    
    public void setDebugMode(boolean isdebug){
    	DebugLog.setDebugMode(isdebug);
    }
    
    public void manualUpdate(String url){
    	// mAppContext stays null until init runs.
    	DebugLog.checkState(inited);
    	DebugLog.log("");
    	// A null or empty url does nothing.
    	if(!TextUtils.isEmpty(url)){
    		UpdateTipDialogActivity.startManual(mAppContext, url);
    	}
    }
    
    public void autoUpdate(String url) {
    	DebugLog.checkState(inited);
    	DebugLog.log("");
    	// A null or empty url skips the check.
    	if(!TextUtils.isEmpty(url)){
    		AutoUpdateChecker.getInstance().checkUpdate(mAppContext, url);
    	}
	}
}
