/*
 * Callbacks around a share task: started first, then ended with a success flag.
 */
package com.valdefen.valdefen.facebook;

public interface FacebookManagerListener
{
	void onTaskStarted();

	void onTaskEnded(boolean success);
}
