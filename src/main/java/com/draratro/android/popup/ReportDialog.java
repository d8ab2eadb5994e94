/*
 * Dialog listing reasons from the report_reason string array. A tap dismisses the dialog and
 * passes the row index and reason text to BaseDialog's listener.
 */
package com.draratro.android.popup;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.draratro.android.R;

public class ReportDialog extends BaseDialog {
    public ReportDialog(Context context) {
        super(context);
        setupViews();
    }

    private void setupViews() {
        View dialogView = inflater.inflate(R.layout.dialog_report, null);
        builder.setView(dialogView);
        ListView contentListView = dialogView.findViewById(R.id.lv_content);
        // The same array feeds both the adapter and the click handler, so a tapped position always
        // indexes a valid entry.
        String[] reasons = context.getResources().getStringArray(R.array.report_reason);
        ArrayAdapter contentAdapter = new ArrayAdapter(context, R.layout.list_report_dialog_item, reasons);
        contentListView.setAdapter(contentAdapter);
        contentListView.setOnItemClickListener((parent, view, position, id) -> {
            onReportSelected(reasons, parent, view, position, id);
        });
    }

    private void onReportSelected(String[] reasons, AdapterView parent, View view, int position, long id) {
        // The dialog is dismissed before the callback runs; dialog stays null until show() has
        // been called.
        if (null != dialog) {
            dialog.dismiss();
        }

        if (null != itemClickListener) {
            itemClickListener.onClickItem(position, reasons[position]);
        }
    }
}
