/*
 * Friendship states; ProfileStatus.create folds these five into four profile states.
 */
package com.valdefen.valdefen.enums;

public enum FriendStatus
{
	REQUESTED, REQUESTING, REQUEST_CONFIRMED, FRIENDSHIP, DELETED
}
