package com.renvodor.entity;

/**
 * Vehicle data shared statically; TripRecord reads mDisplacement and mFuelPrice when computing fuel
 * and cost.
 */
public class Car {
    public static String mVIN;
    public static String mEngineNo;
    public static String mCarNo;
    public static int mScore;
    public static float mFuelPrice = 7.86f;
    public static float mCapacity;
    public static float mMPG;
    public static String mFuelType;
    public static float mDisplacement = 2.0f; // 排量，计算油耗系数时用
    public static String mBrand;
    public static String mModel;
    public static String mTrim;
}
