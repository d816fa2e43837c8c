// Stand-in for RackMonthPicker's negative-button listener (library not served).
package com.rackspira.kristiawan.rackmonthpicker.listener;

import android.app.AlertDialog;

public interface OnCancelMonthDialogListener {
    void onCancel(AlertDialog dialog);
}
