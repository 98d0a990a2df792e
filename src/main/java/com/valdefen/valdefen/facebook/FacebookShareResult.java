/*
 * A success flag that defaults to false and an error text that defaults to null.
 */
package com.valdefen.valdefen.facebook;

public class FacebookShareResult
{
	Boolean isSuccess	= false;
	String	error		= null;

}
