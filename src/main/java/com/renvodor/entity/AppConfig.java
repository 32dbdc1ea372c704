/*
 * Holds app-wide configuration in static fields. Some are fixed when the class loads; the rest are
 * filled when an AppConfig is built with a Context, which reads string resources, the installed
 * package's version, and push credentials from the manifest meta-data. Other code reads the static
 * fields directly, so until a constructor call runs they keep the defaults declared here.
 */
package com.renvodor.entity;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.renvodor.carservice.R;

public class AppConfig {
    
    /**
     * 微信的APP ID；用于timeline
     */
    public final static String APP_ID = "YOUR_WECHAT_APP_ID";
    public final static int TIMELINE_SUPPORTED_VERSION = 0x21020001;
    
    /**
     * 关于应用程序的一些说明 package product app_name label_name version XmlRPCURL
     * PushServiceURL ShareUrl
     */
    public static String mPackageName;
    public static String mApkName = "爱车360";
    
    public static String mDownloadURL = "http://cloud.example/download/car360/app.html";
    
    public static String mScoreRuleUrl = "http://cloud.example/help/car360/scorerule.html";
    
    public static String mHelpUrl = "http://cloud.example/help/car360/hardware.html";
    
    /**
     * Built once at class initialisation from mApkName, so assigning mApkName later does not
     * change this text.
     */
    public static String mShareDescription = mApkName + "为您提供爱车故障检测、车况分析、驾驶分析等报告；同时，排名PK、成就和积分系统将为您带来更多娱乐体验。手机轻轻一点，车况尽在眼前！";
    
    // 获取Apk中的manifest的信息
    public static String mName;
    public static String mVersion = "1.0";
    public static String mLabelName;
    public static String mXmlRpcHost;
    public static int mVersionCode = 1;

    // 推送及分享需要的信息
    public static String mPushDetailUrl;
    public static String mPushID = "";
    public static String mPushKey = "";
    public static String mPushSecret = "";

    // crm服务器地址
    public static String mCrmRpcHost;

    /* 以下为Demo使用的字符串，不要修改 */
    public static String mDemoAccount = "";
    public static String mDemoMobile = "";
    public static String mDemoPassword = "";
    public static String mDemoDeviceName;

    // 新浪微博KEY
    public static String mWeiboAppKey = "YOUR_WEIBO_APP_KEY";
    public static String mWeiboRedirectUrl = "https://api.weibo.com/oauth2/default.html";
    public static String mWeiboScope =
            "email,direct_messages_read,direct_messages_write,"
                    + "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
                    + "follow_app_official_microblog," + "invitation_write";

    /**
     * Every field written here is static, so each construction overwrites the values for the whole
     * process; the Context is only read during the call.
     */
    public AppConfig(Context context) {
        mXmlRpcHost = context.getString(R.string.xmlrpc_cloud_host);
        mName = context.getString(R.string.app_name);
        mPushDetailUrl = context.getString(R.string.push_url);
        mDemoAccount = context.getString(R.string.demo_mobile);
        mDemoDeviceName = context.getString(R.string.demo_device_name);
        mDemoMobile = context.getString(R.string.demo_mobile);
        mDemoPassword = context.getString(R.string.demo_password);
        mPackageName = context.getPackageName();
        // Fields assigned above this block are already set if a lookup below throws.
        try {
            mLabelName = context.getString(R.string.label_name);
            mName = context.getString(R.string.app_name);
            mVersion = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            mVersionCode = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode;

            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);

            // metaData is null when the manifest declares no application meta-data; the push
            // fields then keep their empty-string defaults.
            if (appInfo.metaData != null) {
                mPushID = appInfo.metaData.getString("appid");
                mPushSecret = appInfo.metaData.getString("appsecret");
                // Read with get() and toString() because Bundle.getString returns null for a value
                // that is not a String; a missing key leaves mPushKey null, just as getString
                // above gives null for a missing appid or appsecret.
                mPushKey =
                        (appInfo.metaData.get("appkey") != null) ? appInfo.metaData.get("appkey")
                                .toString() : null;
            }

        } catch (PackageManager.NameNotFoundException e) {
            // After a failed lookup the remaining fields keep their defaults, for example mVersion
            // stays "1.0" and mVersionCode stays 1.
            e.printStackTrace();
        }
    }
}
