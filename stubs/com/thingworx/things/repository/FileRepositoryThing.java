// Stand-in for the ThingWorx platform, which can't be had here: only what ExcelReadWrite uses, and the registration the start needs.
package com.thingworx.things.repository;

import com.thingworx.things.Thing;

public class FileRepositoryThing extends Thing
{
	private final String rootPath;

	public FileRepositoryThing(String rootPath)
	{
		this.rootPath = rootPath;
	}

	public String getRootPath()
	{
		return rootPath;
	}
}
