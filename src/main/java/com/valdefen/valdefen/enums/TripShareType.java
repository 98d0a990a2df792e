/*
 * Trip visibility levels; FacebookManager forces PUBLIC before fetching a share link.
 */
package com.valdefen.valdefen.enums;

public enum TripShareType
{
	PRIVATE, FRIENDS, PUBLIC
}
