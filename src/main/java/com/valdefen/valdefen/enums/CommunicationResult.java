/*
 * One success value and four failure kinds for communication outcomes.
 */
package com.valdefen.valdefen.enums;

public enum CommunicationResult
{
	SUCCESS, USER_NOT_FOUND, TRIP_NOT_FOUND, NETWORK_ERROR, UNEXPECTED_ERROR
}
