/*
 * Lazily created singleton that checks and requests runtime permissions and routes each answer to
 * a callback. checkPermission answers true at once when every name is granted, and answers false
 * when any name calls for a rationale. Otherwise it stores the callback under the request code and
 * asks the system. The activity must pass the system result to onRequestPermissionsResult, which
 * calls the stored callback once and removes it.
 */
package com.valdefen.valdefen.permission;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.valdefen.valdefen.globals.ValdeFenApplication;

import java.util.HashMap;

public class PermissionManager
{
    private static PermissionManager instance = null;
    private HashMap<Integer, RequestPermissionCompletionCallback> callbacks = new HashMap<>();

    private PermissionManager(){}

    public static PermissionManager getSharedPermissionManager()
    {
        if(instance == null)
        {
            instance = new PermissionManager();
        }
        return instance;
    }

    public boolean isPermissionGranted(Permission permission)
    {return isPermissionsGranted(permission.getPermissionNames());}

    private boolean isPermissionsGranted(String[] permissions)
    {
        for(String permission : permissions)
        {
            // Uses the application context, so a check needs no activity. A single denied name
            // makes the whole group count as denied.
            if(ContextCompat.checkSelfPermission(ValdeFenApplication.getAppContext(), permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    private boolean shouldShowRationale(Activity activity, String[] permissions)
    {
        for (String permission : permissions)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(activity, permission))
                return true;
        }
        return false;
    }

    public void checkPermission(Activity activity, Permission permission, RequestPermissionCompletionCallback completionCallback)
    {
        if(isPermissionsGranted(permission.getPermissionNames()))
        {
            completionCallback.onRequestPermissionResult(true);
            return;
        }

        // If the system suggests a rationale for any name, no dialog is shown and the caller gets
        // false, which leaves it to explain and retry.
        if(shouldShowRationale(activity, permission.getPermissionNames()))
        {
            completionCallback.onRequestPermissionResult(false);
            return;
        }

        // Only one callback is kept per request code. A second request for the same permission
        // before the result arrives replaces the first callback, which then never fires.
        callbacks.put(permission.getRequestCode(), completionCallback);

        ActivityCompat.requestPermissions(activity, permission.getPermissionNames(), permission.getRequestCode());
    }

    public void onRequestPermissionsResult(int requestCode, int[] grantResults)
    {
        // Codes with no stored callback, whether from other requests or already delivered, are
        // ignored.
        if(callbacks.get(requestCode) != null)
        {
            callbacks.get(requestCode).onRequestPermissionResult(isResultsGranted(grantResults));
            callbacks.remove(requestCode);
        }
    }

    /**
     * Granted only if every entry is PERMISSION_GRANTED. A cancelled request's empty result is not.
     */
    private boolean isResultsGranted(int[] grantResults)
    {
        for(int grantResult : grantResults)
        {
            if(grantResult != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return grantResults.length > 0;
    }


    public interface RequestPermissionCompletionCallback
    {public void onRequestPermissionResult(boolean isGranted);}
}
