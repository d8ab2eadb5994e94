package com.draratro.android;

import org.android.agoo.mezu.MeizuPushReceiver;

/**
 * 魅族推送接收器
 */
public class QxMeizuPushReceiver extends MeizuPushReceiver {
}
