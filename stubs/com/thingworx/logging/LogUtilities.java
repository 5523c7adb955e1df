// Stand-in for the ThingWorx platform, which can't be had here: only what ExcelReadWrite uses.
package com.thingworx.logging;

import ch.qos.logback.classic.Logger;

import org.slf4j.LoggerFactory;

public class LogUtilities
{
	private static final LogUtilities instance = new LogUtilities();

	public static LogUtilities getInstance()
	{
		return instance;
	}

	public Logger getApplicationLogger(Class<?> cls)
	{
		return (Logger) LoggerFactory.getLogger(cls);
	}
}
