/*
 * Plain request-code constants; each carries only its name and ordinal.
 */
package com.valdefen.valdefen.enums;

public enum ActivityRequestCode
{
	NOTHING, LOGIN,
	FRIEND_REQUESTS, REGISTRATION, PROFILE_DIALOG
}
