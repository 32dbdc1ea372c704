/*
 * On any broadcast, gets the note SDK API for the app key and registers the app if the API does
 * not report it as registered, so registration is tried on each broadcast until it does.
 */
package com.renvodor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.youdao.note.sdk.openapi.IYNoteAPI;
import com.youdao.note.sdk.openapi.YNoteAPIFactory;

/**
 * 接收有道云笔记的广播
 *
 */
public class YNoteOpenListener extends BroadcastReceiver {

    private static final String TAG = "YNoteOpenListener";
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "Receice event!");
        IYNoteAPI api = YNoteAPIFactory.getYNoteAPI(context, "YOUR_YOUDAO_APP_KEY");
        // 检查是否已注册
        if (!api.isRegistered()) {
            api.registerApp();
        }
    }
}
