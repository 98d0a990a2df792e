package com.valdefen.valdefen.objects;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

/**
 * Copies every text change of the watched TextView to the remote TextView, so the enlarged view
 * of the map tab keeps showing the live value of its tile.
 */
public class InfoTextWatcher implements TextWatcher {

    private TextView mRemoteTextView;

    public void setRemoteTextView(TextView remoteTextView) {
        mRemoteTextView = remoteTextView;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Nothing is copied before a remote view is set.
        if (mRemoteTextView != null) {
            mRemoteTextView.setText(s.toString());
        }
    }
}
