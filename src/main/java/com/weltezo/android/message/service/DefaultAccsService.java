/*
 * Receives ACCS channel callbacks. Bind, unbind, send and response callbacks only log: debug level
 * when errorCode is 200, error level otherwise. onData is the method that moves data on. It
 * decodes the payload as text and publishes it, with the user and data ids, as a LocalMessage
 * under INTERNAL_LOCAL_PUSH_MESSAGE through IPCRemoteMessenger. IPCMessageService listens for that
 * event and parses the text into a ResponseMessage.
 */
package com.weltezo.android.message.service;

import cn.uc.android.library.easyipc.IPCRemoteMessenger;

import com.weltezo.android.message.pojo.LocalMessage;
import com.weltezo.android.message.pojo.MessageConstant;
import com.weltezo.android.util.CommonUtils;
import com.draratro.android.log.AppLogger;
import com.taobao.accs.base.TaoBaseService;

public class DefaultAccsService extends TaoBaseService {

    @Override
    public void onBind(String serviceId, int errorCode, ExtraInfo extraInfo) {
        if (errorCode == 200) {
            AppLogger.debug("serviceId=%s, errorCode=%d", serviceId, errorCode);
        } else {
            AppLogger.error("serviceId=%s, errorCode=%d", serviceId, errorCode);
        }
    }

    @Override
    public void onUnbind(String serviceId, int errorCode, ExtraInfo extraInfo) {
        if (errorCode == 200) {
            AppLogger.debug("serviceId=%s, errorCode=%d", serviceId, errorCode);
        } else {
            AppLogger.error("serviceId=%s, errorCode=%d", serviceId, errorCode);
        }
    }

    @Override
    public void onSendData(String serviceId, String dataId, int errorCode, ExtraInfo extraInfo) {
        boolean success = errorCode == 200;
        if (success) {
            AppLogger.debug("serviceId=%s, dataId=%s, errorCode=%d", serviceId, dataId, errorCode);
        } else {
            AppLogger.error("serviceId=%s, dataId=%s, errorCode=%d", serviceId, dataId, errorCode);
        }
    }

    @Override
    public void onData(String serviceId, String userId, String dataId, byte[] bytes, ExtraInfo extraInfo) {
        AppLogger.debug("serviceId=%s, userId=%s, dataId=%s, data=%s", serviceId, userId, dataId, CommonUtils.bytesToUtf8(bytes));
        // The payload is decoded a second time for the message. Its data field must be the JSON
        // text that IPCMessageService.handleLocalMessage parses; a malformed payload is only
        // caught and logged on that side.
        IPCRemoteMessenger.getInstance().publish(MessageConstant.RemoteMessageType.INTERNAL_LOCAL_PUSH_MESSAGE, new LocalMessage(userId, dataId, CommonUtils.bytesToUtf8(bytes)), 1);
    }

    @Override
    public void onResponse(String serviceId, String dataId, int errorCode, byte[] bytes, ExtraInfo extraInfo) {
        if (errorCode == 200) {
            // new String(bytes) decodes with the default charset, which is UTF-8 on Android. A
            // null payload logs a placeholder instead of throwing.
            AppLogger.debug("serviceId=%s, dataId=%s, errorCode=%d,bytes = %s", serviceId, dataId, errorCode, bytes == null ? "bytes is null" : new String(bytes));
        } else {
            AppLogger.error("serviceId=%s, dataId=%s, errorCode=%d,bytes = %s", serviceId, dataId, errorCode, bytes == null ? "bytes is null" : new String(bytes));
        }
    }

}
