/*
 * Process-wide receiver of PlayCommand events. init stores the context and registers the singleton
 * on the default EventBus once. After that, each posted command is handled on the main thread by a
 * LocalPlayService created on first use.
 */
package com.au.callevex;

import android.content.Context;

import cn.uc.android.library.log.Logger2;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PlayController {


    private IPlayService service;
    private Context context;

    private PlayController() {

    }

    public static PlayController getInstance() {
        return SingletonHolder.instance;
    }

    public void init(Context context, boolean debuggable) {
        // Only the first call takes effect; later calls are ignored, including their debuggable
        // flag.
        if (this.context == null) {
            this.context = context;

            Logger2.setDebug(debuggable);

            EventBus.getDefault().register(this);
        }
    }


    private void ensureService() {

        if (service == null) {
            service = new LocalPlayService(context);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlayEvent(PlayCommand cmd) {

        ensureService();

        service.execCmd(cmd);

    }


    /**
     * Holder idiom: the instance is created when getInstance first touches this class.
     */
    private static class SingletonHolder {
        private static PlayController instance = new PlayController();
    }


}
