/*
 * Keeps the signed-in user's session, profile, bindings and car-maintenance figures as static
 * fields shared across the process. login and logout switch the session flag, and getInstance
 * hands out one lazily created object that holds no state of its own.
 */
package com.renvodor.entity;

import java.util.Date;
import java.util.Map;

public class AppUser {
    public static String mAccessToken;
    public static boolean isLogin = false;
    public static boolean isBindHardware = false;
    public static boolean isBindYNote = false;
    public static Map<String, Object> mEvent = null;

    public static String mUsername = "";
    public static String mAccount = "";
    public static String mCredential = "";

    public static String mSinaWeibo;
    public static String mTencentWeibo;
    public static String mNickName;
    public static String mAvatar;
    public static Date mBirthday;
    public static String mSign;
    public static String mGender;
    public static String mCity;
    public static String mYNoteID;
    
    public static String mCRMAddress;
    public static String mBind1;
    public static String mBind2;
    public static String mBind3;
    
    public static String mHardwareSerial;
    public static String mGexinID = "";// 个推，CID
    public static String lastMonthlyCheckTime;// 最近一次月检时间
    public static String lastMaintainTime;// 最近一次保养时间
    public static String lastMaintainMileage;// 最近一次保养里程
    public static String nextMaintainDays;// 下一次保养的距离天数
    public static String nextMaintainMileage;// 下一次保养的里程
    public static String nextMaintainPrice;// 下一次保养的价格
    public static String mileageUpdateTime;
    public static String dtcUpdateTime;
    
    public static String cardtc;// 车辆故障数
    
    public static boolean mIsDemo = false;
        
    private static AppUser mAppUser;

    private AppUser() {

    }

    /**
     * Creates the instance on the first call and returns that same object on later calls.
     */
    public static AppUser getInstance() {
        if (mAppUser == null) {
            mAppUser = new AppUser();
        }
        return mAppUser;
    }
    
    /**
     * TripRecord's full-field constructor copies mUsername when it runs, so records built before
     * this call carry the earlier name.
     */
    public static void login(String username, String credential) {
        isLogin = true;
        mUsername = username;
        mCredential = credential;
    }
    
    /**
     * Only the flag is cleared; mUsername, mCredential and the other fields keep their values
     * until something overwrites them.
     */
    public static void logout() {
        isLogin = false;
    }
}
