/*
 * Shows a loading dialog while a view model request runs and dismisses it when the request ends.
 * The helper listens to the view model's "vm_event_request" event, whose String values come from
 * VMCons.VMRequestState.
 */
package com.weltezo.android.component;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.weltezo.android.constants.VMCons;
import com.weltezo.android.util.DialogUtils;
import com.draratro.android.log.AppLogger;
import com.melbelio.easylib.base.vm.BaseViewModel;

public class RequestDialogHelper {

    private BaseViewModel viewModel;
    private Activity activity;

    /**
     * Holds the dialog from the most recent start event. A success or failure dismisses only this
     * one.
     */
    private AlertDialog dialog;

    public RequestDialogHelper(BaseViewModel baseViewModel, Activity activity) {
        this.viewModel = baseViewModel;
        this.activity = activity;
    }

    /**
     * Must be called before requests start, or their start events are not seen.
     */
    public void bindRequestEvents() {
        // The VmEventHandler<String> cast picks the lambda's target type. State values outside the
        // three constants fall through the switch and are ignored.
        viewModel.bindVmEventHandler("vm_event_request", (VmEventHandler<String>) (state) -> {
            AppLogger.log("state = %s", state);
            switch (state) {
                case VMCons.VMRequestState.VM_REQUEST_START: {
                    dialog = DialogUtils.showLoading(activity);
                    break;
                }
                case VMCons.VMRequestState.VM_REQUEST_SUCCESS:
                case VMCons.VMRequestState.VM_REQUEST_FAILURE: {
                    DialogUtils.dismissLoading(dialog);
                    break;
                }

            }
        });
    }
}
