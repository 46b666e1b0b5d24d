package com.qihoo.updatesdk.lib;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import com.qihoo.e.d_2;

public class UpdataHelper {
	
	private static UpdataHelper mInstance = new UpdataHelper();
    public static UpdataHelper getInstance(){
    	return mInstance;
    }
    
    private Context mAppContext;
    
    private boolean inited = false;
    public void init(Context context, int titleBackground){
    	// Only the first call initialises; later calls are ignored, so a different titleBackground
    	// passed afterwards has no effect.
    	if(!inited){
    		com.qihoo.e.i.a("");
    		inited = true;
	    	// Keeps the application context rather than the caller's, so this process-wide
	    	// singleton does not hold on to an Activity.
	    	mAppContext = context.getApplicationContext();
			d_2.a(context.getApplicationContext());
			com.qihoo.e.i.a(context.getApplicationContext());
			com.qihoo.d.d.a().a(mAppContext);
			com.qihoo.b.e.a().a(com.qihoo.d.d.a());
			com.qihoo.b.e.a().a(new a(mAppContext.getPackageName()));
			// -1 selects the default title background colour
			if(titleBackground == -1)titleBackground = Color.parseColor("#0A93DB");
			com.qihoo.updatesdk.a.e.a().a(mAppContext, titleBackground);
    	}
    }
    
    public void setDebugMode(boolean isdebug){
    	com.qihoo.e.i.a(isdebug);
    }
    
    public void manualUpdate(String url){
    	com.qihoo.e.i.b(inited);
    	com.qihoo.e.i.a("");
    	// A null or empty url does nothing.
    	if(!TextUtils.isEmpty(url)){
    		UpdateTipDialogActivity.a(mAppContext, url);
    	}
    }
    
    public void autoUpdate(String url) {
    	com.qihoo.e.i.b(inited);
    	com.qihoo.e.i.a("");
    	if(!TextUtils.isEmpty(url)){
    		c.a().a(mAppContext, url);
    	}
	}
}
