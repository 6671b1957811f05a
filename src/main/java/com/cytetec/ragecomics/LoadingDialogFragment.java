package com.cytetec.ragecomics;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A progress dialog showing a message. Cancelling it tells the activity through Listener.
 */
public class LoadingDialogFragment extends DialogFragment {
    protected static final String MessageKey = "__message__";

    public interface Listener {
        void onLoadingDialogCancel();
    }

    /**
     * The framework recreates fragments through this no-argument constructor, so it has to stay
     * public.
     */
    public LoadingDialogFragment() {
    }

    public LoadingDialogFragment(String message) {
        // Kept in the arguments, so a fragment recreated by the framework shows it again.
        Bundle arguments = new Bundle();
        arguments.putString(MessageKey, message);
        setArguments(arguments);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        // A spinner with no progress value.
        dialog.setIndeterminate(true);
        // A fragment built with the empty constructor has no arguments, so it shows no message.
        dialog.setMessage(getArguments() != null ? getArguments().getString(MessageKey) : null);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // An activity that is not a Listener just sees the dialog close.
        if (getActivity() instanceof Listener) {
            ((Listener) getActivity()).onLoadingDialogCancel();
        }
    }
}
