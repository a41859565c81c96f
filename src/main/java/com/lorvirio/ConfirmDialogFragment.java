/*
 * Shows a yes/no confirmation dialog whose message comes from newInstance and is kept in the
 * fragment arguments, so it survives the fragment being recreated. Either button reports that
 * message, plus true or false, to the host activity through ConfirmListener and then dismisses the
 * dialog.
 */
package com.lorvirio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

public class ConfirmDialogFragment extends DialogFragment {
    public static ConfirmDialogFragment newInstance(String message) {
        ConfirmDialogFragment f = new ConfirmDialogFragment();

        // Supply the message as an argument.
        Bundle args = new Bundle();
        args.putString("message", message);
        f.setArguments(args);

        return f;
    }

    // 在 android.app 包下
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // 在 android.view 包下
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.base_dialogfragment, null);
        Button yesButton = view.findViewById(R.id.yes);
        Button noButton = view.findViewById(R.id.no);

        TextView messageTextView = view.findViewById(R.id.message);
        messageTextView.setText(this.getArguments().getString("message"));

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host activity must implement ConfirmListener, or this cast throws
                // ClassCastException. The null check covers a click after the fragment is
                // detached, when getActivity returns null.
                ConfirmListener confirmListener = (ConfirmListener) getActivity();
                if (confirmListener != null) {
                    confirmListener.onConfirmed(getArguments().getString("message"), true);
                }

                dismiss();
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConfirmListener confirmListener = (ConfirmListener) getActivity();
                if (confirmListener != null) {
                    confirmListener.onConfirmed(getArguments().getString("message"), false);
                }

                dismiss();
            }
        });

        // Closing the dialog any other way, such as with the back key, dismisses it without
        // calling the listener.
        return new AlertDialog.Builder(getActivity()).setView(view).create();
    }

    public interface ConfirmListener {
        void onConfirmed(String message, boolean confirmation);
    }
}
