// Stand-in for the ThingWorx platform, which can't be had here: only what ExcelReadWrite uses.
package com.thingworx.types.collections;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class ValueCollection extends HashMap<String, Object>
{
	public Map.Entry<String, Object> getPrimitive(String name)
	{
		return new AbstractMap.SimpleImmutableEntry<>(name, get(name));
	}

	public String getStringValue(String name)
	{
		return Objects.toString(get(name), null);
	}
}
