// Stand-in for the ThingWorx platform, which can't be had here: only what ExcelReadWrite uses, and the registration the start needs.
package com.thingworx.entities.utils;

import com.thingworx.relationships.RelationshipTypes;
import com.thingworx.things.Thing;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EntityUtilities
{
	private static final Map<String, Thing> things = new ConcurrentHashMap<>();

	public static void registerThing(String name, Thing thing)
	{
		things.put(name, thing);
	}

	public static Thing findEntity(String name, RelationshipTypes.ThingworxRelationshipTypes type)
	{
		return things.get(name);
	}
}
