/*
 * Implements the action bar on a Toolbar whose child views, found by id, hold the title, subtitle,
 * action row and search field. Each action icon is an ImageView tagged with its ActionbarAction,
 * and every later lookup finds the icon by that tag, so tag and click behavior must be changed
 * together. Presses go to the action listener, except on the search icon, which opens or closes
 * the search field. Search text and the field's open state go to the search listener. Whether
 * search is open survives save and restore.
 */
package com.valdefen.valdefen.views.actionbar;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.valdefen.valdefen.R;
import com.valdefen.valdefen.enums.ActionbarAction;
import com.valdefen.valdefen.globals.Globals;

public class RetroActionbarImpl extends Toolbar implements RetroActionbar {

    /**
     * Receives every non-search icon press and the back navigation press; when null, presses are
     * ignored.
     */
    RetroActionbarListener listener;
    /**
     * Receives the search text after each edit and every open or close of the field; when null,
     * nothing is reported.
     */
    RetroActionbarSearchListener searchListener;

    /**
     * The search icon toggles on this flag, and it is the only extra state saved across a restore.
     */
    private boolean isSearchViewVisible = false;
    /**
     * Kept so the next setupSearchLayout call can detach this watcher before attaching a new one.
     */
    private TextWatcher searchTextWatcher;

    private final static String SEARCH_VIEW_VISIBILITY_KEY = "isSearchViewVisible";
    private final static String SUPERSTATE_KEY = "superStateKey";

    public RetroActionbarImpl(Context context) {
        super(context);
    }

    public RetroActionbarImpl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RetroActionbarImpl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Nullable
    @Override
    public Parcelable onSaveInstanceState() {
        // Wraps the Toolbar's own state in a Bundle so the search flag can travel alongside it;
        // onRestoreInstanceState unwraps it under the same key.
        Bundle bundle = new Bundle();
        bundle.putParcelable(SUPERSTATE_KEY, super.onSaveInstanceState());

        // Restore checks only whether the key is present, so the flag is written only when search
        // is open.
        if (isSearchViewVisible)
            bundle.putBoolean(SEARCH_VIEW_VISIBILITY_KEY, true);
        else
            bundle.remove(SEARCH_VIEW_VISIBILITY_KEY);

        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // Reopens the search field before the Toolbar state is restored; this runs
            // setupSearchLayout(true), which reports visibility to the search listener if one is
            // already set.
            if (bundle.containsKey(SEARCH_VIEW_VISIBILITY_KEY))
                setupSearchLayout(true);
            // Unwraps the Toolbar's own state so super receives what it saved, not the Bundle.
            state = bundle.getParcelable(SUPERSTATE_KEY);
        }

        super.onRestoreInstanceState(state);
    }

    @Override
    public void setListener(RetroActionbarListener listener) {
        this.listener = listener;
    }

    @Override
    public void setSearchListener(RetroActionbarSearchListener searchListener) {
        this.searchListener = searchListener;
    }

    @Override
    public void setProgressAnimation(boolean animate) {
        if (animate) {
            // Loops the rotation until it is stopped. Only the icon tagged SYNC spins, and nothing
            // happens if setActions never added one.
            Animation rotation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_refresh);
            rotation.setRepeatCount(Animation.INFINITE);
            View refresh = findViewWithTag(ActionbarAction.SYNC);
            if (refresh != null)
                refresh.startAnimation(rotation);
        } else {
            View refresh = findViewWithTag(ActionbarAction.SYNC);
            // Dropping the repeat count to zero lets the running turn finish and then stops,
            // instead of cutting the icon off mid-rotation.
            if (refresh != null && refresh.getAnimation() != null)
                refresh.getAnimation().setRepeatCount(0);
        }
    }

    @Override
    public void setActions(ActionbarAction... actions) {
        // Appends icons after any already in the row and removes none, so adding the same action
        // twice gives two icons, and tag lookups then return just one of them.
        LinearLayout action_layout = findViewById(R.id.action_layout);
        // The 5 dp on each side is converted to pixels, so neighbouring icons sit 10 dp apart.
        int margin = Globals.dpToPx(5);

        for (ActionbarAction action : actions) {
            ImageView item = new ImageView(getContext());
            Drawable drawable = ContextCompat.getDrawable(getContext(), action.getIconId());
            item.setImageDrawable(drawable);
            // Every other method finds this icon again by this tag.
            item.setTag(action);

            addOnclickListener(item, action);

            // Width and height are copied from this Toolbar's own layout params; only the margins
            // are set here.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(getLayoutParams());
            layoutParams.setMargins(margin, 0, margin, 0);
            action_layout.addView(item, layoutParams);
        }
    }

    private void addOnclickListener(ImageView item, final ActionbarAction action) {
        // The search icon never reports to the action listener and toggles the search field
        // instead. Calling this again replaces the icon's previous click handler.
        if (action == ActionbarAction.SEARCH) {
            setSearchIconClickListener(item);
            return;
        }
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.actionMenuPressed(action);
            }
        });
    }

    private void setSearchIconClickListener(ImageView searchItem) {
        searchItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the state, so one icon both opens and closes search.
                setupSearchLayout(!isSearchViewVisible);
            }
        });
    }

    public void closeSearchLayout() {
        setupSearchLayout(false);
    }

    private void setupSearchLayout(boolean isActive) {
        EditText searchLayout = findViewById(R.id.search_edit_text);
        // Clearing runs before the watcher swap, so on close the previous watcher still reports
        // the now empty text to the search listener.
        if (!isActive)
            searchLayout.getText().clear();

        isSearchViewVisible = isActive;
        searchLayout.setVisibility(isActive ? View.VISIBLE : View.GONE);
        View searchItem = findViewWithTag(ActionbarAction.SEARCH);
        // INVISIBLE rather than GONE keeps the icon's space in the row while search is open.
        if (searchItem != null)
            searchItem.setVisibility(isActive ? View.INVISIBLE : View.VISIBLE);
        // The previous watcher is replaced, so each keystroke is reported once.
        searchLayout.removeTextChangedListener(searchTextWatcher);
        searchTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (searchListener != null)
                    searchListener.onSearchWidgetTextChanged(s.toString());
            }
        };
        searchLayout.addTextChangedListener(searchTextWatcher);

        // The field takes focus first so that keyboard input goes into it.
        if (searchLayout.getVisibility() == View.VISIBLE) {
            searchLayout.requestFocus();
            showKeyboard(searchLayout);
        } else {
            hideKeyboard(searchLayout);
        }

        // The title and the search field are shown alternately, never both.
        findViewById(R.id.title_text_view).setVisibility(searchLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);

        // Reported on every call, including when closing a field that is already closed.
        if(searchListener != null)
            searchListener.onSearchWidgetVisibilityChanged(searchLayout.getVisibility() == View.VISIBLE);
    }

    private void showKeyboard(View view) {
        ((InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE)).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    private void hideKeyboard(View view) {
        ((InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void hideAction(ActionbarAction action) {
        // GONE lets the remaining icons close up; an action with no icon is ignored.
        View item = findViewWithTag(action);

        if (item != null)
            item.setVisibility(View.GONE);
    }

    public void showAction(ActionbarAction action) {
        View item = findViewWithTag(action);

        if (item != null)
            item.setVisibility(View.VISIBLE);
    }

    @Override
    public void setNavigationIconVisible(boolean visible) {
        if (visible) {
            // The back arrow reports through the same listener as the icons, as BACK.
            setNavigationIcon(ActionbarAction.BACK.getIconId());
            setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.actionMenuPressed(ActionbarAction.BACK);
                }
            });
        } else {
            // Clearing both the icon and the handler removes the navigation button entirely.
            setNavigationIcon(null);
            setNavigationOnClickListener(null);
        }
    }

    @Override
    public void setActionbarTitle(String title) {
        TextView titleView = findViewById(R.id.title_text_view);
        titleView.setText(createTypefacedString(title));
    }

    @Override
    public void setActionbarSubtitle(String subtitle) {
        TextView subtitleView = findViewById(R.id.subtitle_text_view);
        subtitleView.setText(createTypefacedString(subtitle));
        // The first subtitle makes the view visible, and this class never hides it again.
        subtitleView.setVisibility(View.VISIBLE);
    }

    private SpannableString createTypefacedString(String input) {
        SpannableString typefacedString = new SpannableString(input);
        // One span over the whole text applies Globals.typeface to the title or subtitle.
        typefacedString.setSpan(new CustomTypefaceSpan("", Globals.typeface), 0, typefacedString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return typefacedString;
    }

    @Override
    public void toggleSortOrderAction() {

        // Tries SORT_DOWN to SORT_UP first. If there is no SORT_DOWN icon, it tries SORT_UP to
        // SORT_DOWN, and with neither icon nothing changes. Example: with an icon tagged SORT_UP,
        // the first call returns false and the second swaps the icon to SORT_DOWN.
        if (!swapActionDrawable(ActionbarAction.SORT_DOWN, ActionbarAction.SORT_UP))
            swapActionDrawable(ActionbarAction.SORT_UP, ActionbarAction.SORT_DOWN);
    }

    @Override
    public boolean swapActionDrawable(ActionbarAction from, ActionbarAction to) {
        // Returns false when no icon carries the from tag; toggleSortOrderAction relies on this to
        // pick the direction.
        ImageView item = findViewWithTag(from);

        if (item != null) {
            item.setImageDrawable(ContextCompat.getDrawable(getContext(), to.getIconId()));
            // Retagging and rebinding keep lookup and presses in step with the new icon: later
            // calls must pass to, and taps report to to the listener.
            item.setTag(to);
            addOnclickListener(item, to);
            return true;
        }

        return false;
    }

    @Override
    public void setActionEnabled(ActionbarAction action, boolean enabled) {
        ImageView view = findViewWithTag(action);
        if (view != null) {
            if (enabled) {
                // Enabling rebinds the click handler that disabling removed. Alpha is on a 0 to
                // 255 scale, so 80 shows the icon at about 31 percent opacity.
                setImageViewAlpha(view, 255);
                addOnclickListener(view, action);
            } else {
                setImageViewAlpha(view, 80);
                view.setOnClickListener(null);
            }
        }
    }

    public void setImageViewAlpha(ImageView view, int alpha) {
        // Maps 0 to 255 onto the View alpha range of 0 to 1: 255 gives 1.0 and 80 gives about
        // 0.31.
        float alphaFloat = alpha / 255.0f;
        view.setAlpha(alphaFloat);
    }

    @Override
    public void setVisibility(boolean visible) {
        // INVISIBLE keeps the bar's space in the layout, so content below does not jump when it
        // reappears.
        if (visible)
            setVisibility(View.VISIBLE);
        else
            setVisibility(View.INVISIBLE);
    }
}
