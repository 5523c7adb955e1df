// Stand-in for the ThingWorx platform, which can't be had here: only what ExcelReadWrite uses.
package com.thingworx.things;

import com.thingworx.system.ContextType;

public class Thing
{
	public void initializeThing(ContextType contextType) throws Exception
	{
	}
}
