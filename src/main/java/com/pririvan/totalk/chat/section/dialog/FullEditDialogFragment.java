package com.pririvan.totalk.chat.section.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.pririvan.totalk.chat.section.base.BaseActivity;

/**
 * A dialog with a title and a text field; its positive button hands the text on.
 */
public class FullEditDialogFragment extends DialogFragment {

    public interface OnSaveClickListener {
        void onSaveClick(View view, String content);
    }

    private int titleRes;
    private int hintRes;
    private int positiveRes;
    private int positiveColorRes;
    private OnSaveClickListener listener;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        EditText editText = new EditText(requireContext());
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
        }

        public Builder setTitle(int titleRes) {
            fragment.titleRes = titleRes;
            return this;
        }

        public Builder setHint(int hintRes) {
            fragment.hintRes = hintRes;
            return this;
        }

        public Builder setPositiveButton(int textRes, OnSaveClickListener listener) {
            fragment.positiveRes = textRes;
            fragment.listener = listener;
            return this;
        }

        public Builder setPositiveTextColor(int colorRes) {
            fragment.positiveColorRes = colorRes;
            return this;
        }

        public FullEditDialogFragment show() {
            fragment.show(activity.getSupportFragmentManager(), "full_edit");
            return fragment;
        }
    }
}
