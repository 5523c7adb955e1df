// Stand-in for the ThingWorx platform, which can't be had here: only what ExcelReadWrite uses.
package com.thingworx.relationships;

public class RelationshipTypes
{
	public enum ThingworxRelationshipTypes
	{
		Thing
	}
}
