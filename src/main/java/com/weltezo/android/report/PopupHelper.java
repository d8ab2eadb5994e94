/*
 * Opens a new ReportDialog with the given item click listener in a single call. Every call creates
 * a new dialog.
 */
package com.weltezo.android.report;

import android.content.Context;

import com.draratro.android.popup.BaseDialog;
import com.draratro.android.popup.ReportDialog;

public class PopupHelper {

    public static void showItemDialog(Context context,
            BaseDialog.ItemClickListener itemClickListener) {
        new ReportDialog(context).setItemClickListener(itemClickListener).show();
    }
}
