/*
 * Shows a dialog with a title, a message and one editable text field, and hands the entered text
 * back to the hosting activity along with an integer tag. newInstance packs the four values into
 * the fragment arguments, and onAttach casts the host context to the listener. onCreateDialog
 * reads its state from the saved bundle or else from the arguments, then builds the AlertDialog.
 * onSaveInstanceState writes the field's current text under the same keys, so a recreated dialog
 * keeps the user's edit.
 */
package com.valdefen.valdefen.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.valdefen.valdefen.R;

public class EditTextDialog extends DialogFragment
{
	private EditText inputField;

	private EditTextDialogListener listener;

	private String title;
	private String message;
	private String text;

	private static final String TITLE_KEY = "title_key";
	private static final String MESSAGE_KEY = "message_key";
	private static final String TEXT_KEY = "text_key";
	private static final String TAG_KEY = "tag_key";

	/**
	 * Caller-chosen number returned unchanged to onTextReturned, so one listener can tell several
	 * dialogs apart.
	 */
	private int tag;

	public interface EditTextDialogListener
	{
		void onTextReturned(int tag, String text);
	}

	public EditTextDialog()
	{

	}

	public static EditTextDialog newInstance(String title, String message, String text, int tag)
	{
		EditTextDialog dialog = new EditTextDialog();
		Bundle bundle = new Bundle();

		bundle.putString(TITLE_KEY, title);
		bundle.putString(MESSAGE_KEY, message);
		bundle.putString(TEXT_KEY, text);
		bundle.putInt(TAG_KEY, tag);

		dialog.setArguments(bundle);
		return dialog;
	}

	@Override
	public void onAttach(Context context)
	{
		// The cast throws ClassCastException unless the host activity implements
		// EditTextDialogListener.
		listener = (EditTextDialogListener) context;
		super.onAttach(context);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// On recreation the saved bundle wins; text is not read here because the field is restored
		// from the saved bundle further down.
		if (savedInstanceState != null)
		{
			title = savedInstanceState.getString(TITLE_KEY);
			message = savedInstanceState.getString(MESSAGE_KEY);
			tag = savedInstanceState.getInt(TAG_KEY);
		}
		else
		{
			title = getArguments().getString(TITLE_KEY);
			message = getArguments().getString(MESSAGE_KEY);
			tag = getArguments().getInt(TAG_KEY);
			text = getArguments().getString(TEXT_KEY);
		}

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message);

		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogContent = inflater.inflate(R.layout.edit_text_dialog, null);

		inputField = (EditText) dialogContent.findViewById(R.id.dialog_edit_text);

		if (savedInstanceState != null && savedInstanceState.containsKey(TEXT_KEY))
		{
			inputField.setText(savedInstanceState.getString(TEXT_KEY));
		}
		else if (text != null)
		{
			inputField.setText(text);
		}

		// Puts the cursor after the last character, so for "abc" the selection index is 3.
		inputField.setSelection(inputField.getText().length());

		dialogBuilder.setView(dialogContent).setNegativeButton(R.string.dialog_button_text_cancel, (dialog, which) -> dialog.dismiss())
				.setPositiveButton(R.string.dialog_button_text_ok, (dialog, which) -> {
					dialog.dismiss();
					if (listener != null)
					{
						// Only OK reports back, sending the tag and the field's current content;
						// Cancel just dismisses.
						listener.onTextReturned(tag, inputField.getText().toString());
					}
				});

		return dialogBuilder.create();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// inputField is null until onCreateDialog has run, and then no text is saved.
		if (inputField != null)
		{
			outState.putString(TEXT_KEY, inputField.getText().toString());
		}
		outState.putString(TITLE_KEY, title);
		outState.putString(MESSAGE_KEY, message);
		outState.putInt(TAG_KEY, tag);
		super.onSaveInstanceState(outState);
	}
}
