/*
 * Builds one trim from an XML-RPC map of strings: the name goes through Base64Util.decode,
 * displacement is parsed to a Float, and the other fields are copied as they are.
 */
package com.renvodor.common;

import com.renvodor.util.Base64Util;

import java.io.Serializable;
import java.util.Map;

public class CarTrim implements Serializable {
	private static final long serialVersionUID = -1552807698391343552L;
	public String trimId;
	public String trimName;
	public Float displacement;
	public String fuelType;
	public String fuelTankCapacity;

	@SuppressWarnings("unchecked")
	public CarTrim(Object result) {
		Map<String, String> map = (Map<String, String>) result;
		this.trimId = map.get("trimID");
		this.trimName = Base64Util.decode(map.get("trimName"));
		// A bad or missing displacement throws an unchecked exception from Float.parseFloat, not
		// an XMLRPCFault.
		this.displacement = Float.parseFloat(map.get("displacement"));
		this.fuelType = map.get("fuelType");
		this.fuelTankCapacity = map.get("fuelTankCapacity");
	}
}
