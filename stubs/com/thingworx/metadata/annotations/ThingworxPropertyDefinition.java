// Stand-in for the ThingWorx platform, which can't be had here: only what ExcelReadWrite uses.
package com.thingworx.metadata.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ThingworxPropertyDefinition
{
	String name();

	String description();

	String category();

	String baseType();

	boolean isLocalOnly();

	String[] aspects();
}
