/*
 * Picture states: local, synced, awaiting download, or deleted.
 */
package com.valdefen.valdefen.enums;

public enum TripPictureStatus
{
	LOCAL, SYNCED, DOWNLOAD_REQUIRED, DELETED
}
