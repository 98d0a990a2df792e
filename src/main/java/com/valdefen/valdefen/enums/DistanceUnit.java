/*
 * Two distance units with no conversion logic attached to them.
 */
package com.valdefen.valdefen.enums;

public enum DistanceUnit
{
	KILOMETERS, MILES
}
