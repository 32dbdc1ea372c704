/*
 * Plain holder of four ints and two strings with no behavior.
 */
package com.renvodor.common;

public class HuizhangInfo
{
	public int huizhangIndex;
	public int huizhangCoin;
	public int huizhangProgress;
	public int huizhangTypeIndex;
	public String huizhangName;
	public String huizhangDetail;
}
