package com.valdefen.valdefen.tasks;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.valdefen.valdefen.globals.Globals;
import com.valdefen.valdefen.statics.NetworkHelper;

/**
 * Fetches companies in the background, but only after startTask(). A load that the loader manager
 * starts on its own returns false and fetches nothing.
 */
public class CompanyLoader extends AsyncTaskLoader<Boolean>
{
    private boolean mIsTaskStarted;

    public CompanyLoader(Context context)
    {
        super(context);
    }

    public void startTask()
    {
        if (!NetworkHelper.isCommunicationEnabled(true)) {
            return;
        }
        // Set before startLoading() so loadInBackground sees it. deliverResult clears it, so each
        // new fetch needs another startTask().
        mIsTaskStarted = true;
        startLoading();
    }

    @Override
    protected void onStartLoading() {
        // Always forces a fresh load. No earlier result is redelivered.
        forceLoad();
    }

    /**
     * Handles a request to stop the Loader.
     */
    @Override protected void onStopLoading() {
        super.onStopLoading();
    }

    @Override
    public Boolean loadInBackground()
    {
        if (mIsTaskStarted) {
            Globals.messageManager.getCompanies(getContext());
            return true;
        }
        return false;
    }

    public boolean isTaskStarted()
    {
        return mIsTaskStarted;
    }

    /**
     * Called when there is new data to deliver to the client.  The
     * super class will take care of delivering it; the implementation
     * here just adds a little more logic.
     */
    @Override public void deliverResult(Boolean data) {
        mIsTaskStarted = false;
        super.deliverResult(data);
    }
}
