/*
 * Collapses a FriendStatus into the four states a profile screen uses, and maps each state to its
 * label, its button texts and which buttons exist. create merges REQUEST_CONFIRMED into FRIENDSHIP
 * and DELETED into STRANGER. Each getter then picks a string resource for the state, and every
 * switch ends in a default that shares the result of its last named case.
 */
package com.valdefen.valdefen.enums;

import com.valdefen.valdefen.R;

public enum ProfileStatus
{
	STRANGER, REQUESTED, REQUESTING, FRIENDSHIP;

	/**
	 * A null friendStatus throws NullPointerException at the switch.
	 */
	public static ProfileStatus create(FriendStatus friendStatus)
	{
		switch (friendStatus)
		{
			case REQUESTED:
				return REQUESTED;
			case REQUESTING:
				return REQUESTING;
			case REQUEST_CONFIRMED:
			case FRIENDSHIP:
				return FRIENDSHIP;
			case DELETED:
			default:
				return STRANGER;
		}
	}

	public int getStatusTextId()
	{
		switch (this)
		{
			case REQUESTED:
				return R.string.friend_requested;
			case REQUESTING:
				return R.string.friend_requesting;
			case FRIENDSHIP:
				return R.string.friend_friendship;
			case STRANGER:
			default:
				return R.string.friend_stranger;
		}
	}

	public int getPositiveActionTextId()
	{
		switch (this)
		{
			case REQUESTED:
				return R.string.friend_requested;
			case REQUESTING:
				return R.string.accept_request;
			case FRIENDSHIP:
				return R.string.friend_friendship;
			case STRANGER:
			default:
				return R.string.request_for_friend;
		}
	}

	public int getNegativeActionTextId()
	{
		switch (this)
		{
			case REQUESTED:
				return R.string.delete_request;
			case REQUESTING:
				return R.string.decline_request;
			case FRIENDSHIP:
			case STRANGER:
			default:
				return R.string.delete_friendship;
		}
	}

	public int getNegativeActionConfirmationTextId()
	{
		switch (this)
		{
			case REQUESTED:
				return R.string.are_you_sure_delete_request;
			case REQUESTING:
				return R.string.are_you_sure_decline_request;
			case FRIENDSHIP:
			case STRANGER:
			default:
				return R.string.are_you_sure_delete_friendship;
		}
	}

	/**
	 * Only REQUESTING and STRANGER get a positive action; the positive texts for REQUESTED and
	 * FRIENDSHIP repeat their status labels.
	 */
	public boolean hasPositiveAction()
	{
		switch (this)
		{
			case REQUESTED:
			case FRIENDSHIP:
				return false;
			case REQUESTING:
			case STRANGER:
			default:
				return true;
		}
	}

	/**
	 * Only STRANGER lacks a negative action; every other state can delete or decline.
	 */
	public boolean hasNegativeAction()
	{
		switch (this)
		{
			case STRANGER:
				return false;
			case REQUESTED:
			case REQUESTING:
			case FRIENDSHIP:
			default:
				return true;
		}
	}
}
