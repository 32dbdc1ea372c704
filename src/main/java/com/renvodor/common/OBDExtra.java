package com.renvodor.common;

import java.io.Serializable;

/**
 * -10000 marks a value not yet read, as no real reading takes it; check for it before showing a
 * field.
 */
public class OBDExtra implements Serializable{
	private static final long serialVersionUID = -3487921777914054443L;
	
	
	/* ----- 实时数据 ------ */
	/* 发动机负荷 % */
	public float mCalcLoad = -10000.0F;
	/* 点火提前角 度 */
	public float mTimingADV = -10000.0F;
	/* 燃油压力 kPa */
	public float mRtFuelPress = -10000.0F;
	/* 实时节气门开度 % */
	public float mRtThrottle = -10000.0F;
	/* 实时空气流量 g/s */
	public float mRtMAF = -10000.0F;
	/* 进气歧管绝对压力 kPa */
	public int mRtMAP = -10000;
	/* 进气温度 °C */
	public int mRtIAT = -10000;
	/* 大气压力 */
	public int mRtBaropress = -10000;

	
	/*------  固定信息 ------- */
	/* 环境气温 °C */
	public int mAAT = -10000;
	/* 长期燃油修正 % */
	public float mLongTrim = -10000.0F;
	/* 油门踏板位置 % */
	public float mPedalPos = -10000.0F;
	/* 可燃油量 % */
	public float mFli = -10000.0F;
}
