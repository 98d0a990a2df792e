/*
 * Two outcomes: FAILURE has ordinal zero and SUCCESS has ordinal one.
 */
package com.valdefen.valdefen.enums;

public enum ActivityResultCode
{
	FAILURE, SUCCESS
}
