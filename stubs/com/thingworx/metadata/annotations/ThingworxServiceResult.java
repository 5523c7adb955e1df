// Stand-in for the ThingWorx platform, which can't be had here: only what ExcelReadWrite uses.
package com.thingworx.metadata.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ThingworxServiceResult
{
	String name();

	String description();

	String baseType();
}
