package com.renvodor.common;

import com.renvodor.entity.ComparatorEntity;
import com.renvodor.util.Base64Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import org.xmlrpc.android.XMLRPCFault;

public class CarModel implements Serializable
{
	private static final long serialVersionUID = -676946815147877458L;

	/**
	 * 车系（Base64编码）到年款映射
	 */
	public Map<String, Object> mSerialMap;

	/**
	 * 直接获取年款对应的车型列表
	 */
	public ArrayList<CarTrim> getTrimByYear(String serial, String year)
	{
		// Map keys are Base64-encoded series names, so the plain name is encoded before lookup.
		@SuppressWarnings("unchecked")
		Map<String, Object> obj = (Map<String, Object>) mSerialMap.get(Base64Util.encode(serial));
		ArrayList<CarTrim> mArray = new ArrayList<CarTrim>();
		// Year values must be Object arrays of trim maps; a missing year gives null and the loop
		// throws.
		Object[] array = (Object[]) obj.get(year);
		for (Object temp : array)
		{
			mArray.add(new CarTrim(temp));
		}
		return mArray;
	}

	/**
	 * 获取车系下所有的车型
	 */
	@SuppressWarnings("unchecked")
	public String[] getModel(String serial)
	{
		ArrayList<String> mList = new ArrayList<>();
		// Keys of a series map are the year strings, returned sorted with the same comparator as
		// the series list.
		Map<String, Object> obj = (Map<String, Object>) mSerialMap.get(Base64Util.encode(serial));
		Iterator<Map.Entry<String, Object>> it = obj.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry<String, Object> entry = it.next();
			mList.add(entry.getKey());
		}
		Collections.sort(mList, ComparatorEntity.mChinsesCharComp);

		String[] allNames = new String[mList.size()];
		for (int i = 0; i < mList.size(); i++)
		{
			allNames[i] = mList.get(i);
		}
		return allNames;
	}

	public ArrayList<String> getSerialArray()
	{
		ArrayList<String> mList = new ArrayList<>();
		Iterator<Map.Entry<String, Object>> it = mSerialMap.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry<String, Object> entry = it.next();
			String key = entry.getKey();
			// Keys are decoded back to plain series names before sorting.
			mList.add(Base64Util.decode(key));
		}
		Collections.sort(mList, ComparatorEntity.mChinsesCharComp);
		return mList;
	}

	@SuppressWarnings("unchecked")
	public CarModel(Object result) throws XMLRPCFault
	{
		// The result is stored without a copy or type check; later lookups assume series to year
		// to trim-array nesting.
		this.mSerialMap = (Map<String, Object>) result;
	}
}
