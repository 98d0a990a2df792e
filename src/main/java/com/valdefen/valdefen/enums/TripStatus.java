/*
 * Trip change markers: added, edited or deleted, with no attached data.
 */
package com.valdefen.valdefen.enums;

public enum TripStatus
{
	ADDED, EDITED, DELETED
}
