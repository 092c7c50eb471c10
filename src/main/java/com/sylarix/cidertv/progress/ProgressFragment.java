/*
 * Shows a progress layout in a translucent alert theme as a dialog built non-cancelable and not
 * closed by touches outside it.
 */
package com.sylarix.cidertv.progress;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.sylarix.cidertv.R;

public class ProgressFragment extends AppCompatDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = new AlertDialog.Builder(requireActivity(), R.style.Theme_Dialog_Alert_Translucent)
                .setView(R.layout.progress_dialog)
                .setCancelable(false).create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
