/*
 * The Builder fills a fresh dialog's argument Bundle with resource ids and the listener, then
 * shows the dialog under the activity's fragment manager. onCreateDialog reads those ids back and
 * builds an AlertDialog around an EditText. The positive button passes the field and its text to
 * the listener. A listener that is a Fragment is stored in the arguments by reference so it can be
 * found again after recreation; any other listener lives only in the field.
 */
package com.pririvan.totalk.chat.section.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.pririvan.totalk.chat.section.base.BaseActivity;

/**
 * A dialog with a title and a text field; its positive button hands the text on. Its texts live in
 * its arguments, and a listener that is a fragment of the screen is found again, so a dialog
 * recreated after a rotation or a restore shows the same and keeps the typed text.
 */
public class FullEditDialogFragment extends DialogFragment {

    public interface OnSaveClickListener {
        void onSaveClick(View view, String content);
    }

    /**
     * Set by the Builder on first creation; null after the dialog is recreated unless it is
     * restored from the arguments.
     */
    private OnSaveClickListener listener;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Bundle args = requireArguments();
        // Keys never set read as 0, so a missing hint skips setHint and a missing colour keeps the
        // default button colour.
        int titleRes = args.getInt("titleRes");
        int hintRes = args.getInt("hintRes");
        int positiveRes = args.getInt("positiveRes");
        int positiveColorRes = args.getInt("positiveColorRes");
        if (listener == null) {
            // getFragment finds the fragment stored under "listener"; a listener that was not a
            // Fragment was never stored, so the field stays null and the positive button then does
            // nothing.
            listener = (OnSaveClickListener) getParentFragmentManager().getFragment(args, "listener");
        }
        EditText editText = new EditText(requireContext());
        // The id lets Android save and restore the typed text when the dialog is recreated.
        editText.setId(android.R.id.edit);
        if (hintRes != 0) {
            editText.setHint(hintRes);
        }
        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(titleRes)
                .setView(editText)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(positiveRes, (dialogInterface, which) -> {
                    if (listener != null) {
                        listener.onSaveClick(editText, editText.getText().toString());
                    }
                })
                .create();
        if (positiveColorRes != 0) {
            // The colour is applied when the dialog shows, because getButton returns null before
            // then.
            dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setTextColor(requireContext().getColor(positiveColorRes)));
        }
        return dialog;
    }

    public static class Builder {
        private final BaseActivity activity;
        private final FullEditDialogFragment fragment = new FullEditDialogFragment();

        public Builder(BaseActivity activity) {
            this.activity = activity;
            // The arguments are set here, before any setter runs, because each setter writes into
            // them through requireArguments.
            fragment.setArguments(new Bundle());
        }

        public Builder setTitle(int titleRes) {
            fragment.requireArguments().putInt("titleRes", titleRes);
            return this;
        }

        public Builder setHint(int hintRes) {
            fragment.requireArguments().putInt("hintRes", hintRes);
            return this;
        }

        public Builder setPositiveButton(int textRes, OnSaveClickListener listener) {
            fragment.requireArguments().putInt("positiveRes", textRes);
            fragment.listener = listener;
            if (listener instanceof Fragment) {
                // putFragment needs the listener fragment to be attached to this same fragment
                // manager, which is also the one show() uses and the one the dialog later reads
                // from.
                activity.getSupportFragmentManager().putFragment(fragment.requireArguments(), "listener", (Fragment) listener);
            }
            return this;
        }

        public Builder setPositiveTextColor(int colorRes) {
            fragment.requireArguments().putInt("positiveColorRes", colorRes);
            return this;
        }

        public FullEditDialogFragment show() {
            // The tag full_edit is fixed, so the shown dialog can be found again by that tag.
            fragment.show(activity.getSupportFragmentManager(), "full_edit");
            return fragment;
        }
    }
}
