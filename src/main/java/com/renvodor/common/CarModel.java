/*
 * Wraps an XML-RPC result whose keys are serial names passed through Base64Util.encode and whose
 * values map year labels to arrays of trim maps. getSerialArray lists the decoded serials,
 * getModel lists the years under one serial, and getTrimByYear turns one year's array into CarTrim
 * objects. Both lists are sorted with ComparatorEntity.mChinsesCharComp.
 */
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
		@SuppressWarnings("unchecked")
		Map<String, Object> yearMap = (Map<String, Object>) mSerialMap.get(Base64Util.encode(serial));
		ArrayList<CarTrim> trims = new ArrayList<CarTrim>();
		Object[] array = (Object[]) yearMap.get(year);
		for (Object trim : array)
		{
			trims.add(new CarTrim(trim));
		}
		return trims;
	}

	/**
	 * 获取车系下所有的车型
	 */
	@SuppressWarnings("unchecked")
	public String[] getModel(String serial)
	{
		// Collects the keys of the serial's year map, which are the year labels, and returns them
		// sorted as an array.
		ArrayList<String> years = new ArrayList<>();
		Map<String, Object> yearMap = (Map<String, Object>) mSerialMap.get(Base64Util.encode(serial));
		Iterator<Map.Entry<String, Object>> it = yearMap.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry<String, Object> entry = it.next();
			years.add(entry.getKey());
		}
		Collections.sort(years, ComparatorEntity.mChinsesCharComp);

		String[] allNames = new String[years.size()];
		for (int i = 0; i < years.size(); i++)
		{
			allNames[i] = years.get(i);
		}
		return allNames;
	}

	public ArrayList<String> getSerialArray()
	{
		ArrayList<String> serials = new ArrayList<>();
		Iterator<Map.Entry<String, Object>> it = mSerialMap.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry<String, Object> entry = it.next();
			String key = entry.getKey();
			serials.add(Base64Util.decode(key));
		}
		Collections.sort(serials, ComparatorEntity.mChinsesCharComp);
		return serials;
	}

	@SuppressWarnings("unchecked")
	public CarModel(Object result) throws XMLRPCFault
	{
		this.mSerialMap = (Map<String, Object>) result;
	}
}
