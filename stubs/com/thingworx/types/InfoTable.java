// Stand-in for the ThingWorx platform, which can't be had here: only what ExcelReadWrite uses.
package com.thingworx.types;

import com.thingworx.types.collections.ValueCollection;

import java.util.ArrayList;

public class InfoTable extends ArrayList<ValueCollection>
{
	public int getLength()
	{
		return size();
	}

	public ValueCollection getRow(int index)
	{
		return get(index);
	}
}
