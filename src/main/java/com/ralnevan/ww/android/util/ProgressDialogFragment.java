package com.ralnevan.ww.android.util;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.ralnevan.global.android.util.AppProgressDialog;

/**
 * A progress dialog kept across configuration changes. The argument "indeterminate" (default
 * true) chooses a spinner; otherwise a bar runs from 0 to 100.
 */
public class ProgressDialogFragment extends DialogFragment {

    private int progress = 0;

    public static ProgressDialogFragment newInstance() {
        return new ProgressDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AppProgressDialog dialog = new AppProgressDialog(getActivity());
        boolean indeterminate = getArguments() == null || getArguments().getBoolean("indeterminate", true);
        dialog.setIndeterminate(indeterminate);
        if (!indeterminate) {
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setMax(100);
            dialog.setProgress(this.progress);
        }
        return dialog;
    }

    /**
     * Removes the fragment, which dismisses its dialog, even after the activity saved its state.
     */
    public void dismissAllowingStateLoss() {
        if (isAdded()) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    public void reset() {
        setProgress(0);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        if (getDialog() != null) {
            ((ProgressDialog) getDialog()).setProgress(progress);
        }
    }

    public int getProgress() {
        return this.progress;
    }
}
