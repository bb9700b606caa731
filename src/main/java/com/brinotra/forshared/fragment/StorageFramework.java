/*
 * Shows a dialog without a title bar that holds a "don't show" checkbox and a continue button.
 * Each tap on the checkbox stores the preference at once, and the continue button closes the
 * dialog and then calls the registered listener.
 */
package com.brinotra.forshared.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;

import com.brinotra.forshared.R;
import com.brinotra.forshared.utils.SmartPreferences;

/**
 * Dialog with a continue button and a "don't show" checkbox. setContinueListener must be called
 * before the button is tapped, because the listener is used without a check.
 */
public class StorageFramework extends DialogFragment {

    /**
     * Callback run after the dialog has been dismissed by the continue button.
     */
    public interface ContinueListener {

        void onContinue();
    }

    private ContinueListener continueListener;

    public void setContinueListener(ContinueListener continueListener) {
        this.continueListener = continueListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature must be requested before content is added, so it is set here in
        // onCreateDialog rather than after the view is built.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.storageframework, container);

        final SmartPreferences smartPreferences = new SmartPreferences(getActivity());

        Button buttonContinue = (Button) view.findViewById(R.id.buttonContinue);
        final CheckBox dontshow = (CheckBox) view.findViewById(R.id.dontshow);
        dontshow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checked stores false and unchecked stores true, so the preference follows every
                // tap and unchecking restores it.
                if (dontshow.isChecked()) {
                    smartPreferences.updateSAFtutorial(false);
                } else {
                    smartPreferences.updateSAFtutorial(true);
                }
            }
        });

        buttonContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the callback runs, so the listener acts with the
                // dialog already closing.
                dismiss();
                continueListener.onContinue();
            }
        });

        return view;
    }
}
