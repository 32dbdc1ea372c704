/*
 * On any received broadcast, creates a WeChat API handle and registers this app's id with it.
 */
package com.renvodor.carservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class AppRegister extends BroadcastReceiver{  
	  
    @Override  
    public void onReceive(Context context, Intent intent) { 
        final IWXAPI api = WXAPIFactory.createWXAPI(context, null);  
        // Registration is repeated on each broadcast received.
        api.registerApp("YOUR_WECHAT_APP_ID");  
    }  
}
