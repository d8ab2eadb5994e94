/*
 * Shows a list of Barrage items one at a time on the main thread, handing each to the presenter.
 * enqueue appends items, and a self-rescheduling Runnable advances currentIndex through the list
 * while running is true, waiting each item's delayShow before showing it.
 */
package com.weltezo.android.shuoshuo;

import com.au.beldelix.check.Preconditions;
import com.au.beldelix.collection.CollectionUtil;
import com.weltezo.android.polo.Barrage;
import com.draratro.android.app.AppGlobals;

import java.util.ArrayList;
import java.util.List;

public class BarrageScheduler {

    private boolean running;

    private BarragePresenter presenter;

    private int currentIndex = -1;

    private List<Barrage> barrages = new ArrayList<>();

    private Runnable pendingTask;

    private boolean repeat = false;

    public BarrageScheduler(BarragePresenter presenter) {
        this.presenter = presenter;
        Preconditions.checkTrue(this.presenter != null);
    }

    public boolean isCurrent(Barrage barrage) {
        return barrage != null && barrage == CollectionUtil.getLast(barrages);
    }

    public void enqueue(List<Barrage> barrageList) {
        boolean needSchedule;
        if (CollectionUtil.isEmpty(barrageList)) {
            return;
        }

        // Worked out before addAll, so this is true only when the list was empty before this
        // batch.
        needSchedule = running && CollectionUtil.isEmpty(barrages);

        barrages.addAll(barrageList);

        if (needSchedule) {
            scheduleNext();
        }
    }

    public boolean isLastShown() {
        // True once the final item in the list has been presented.
        return currentIndex >= 0 && currentIndex == barrages.size() - 1;
    }

    // 调度接下来要展示的弹幕
    private void scheduleNext() {
        if (pendingTask == null) {
            pendingTask = new Runnable() {
                @Override
                public void run() {
                    // One-second fallback wait, used when nothing is shown or there is no
                    // following item, so the task keeps polling.
                    long delay = 1000;
                    Barrage barrage = peekNext();
                    if (barrage != null && running) {
                        currentIndex = nextIndex();
                        presenter.present(barrage);

                        Barrage nextBarrage = peekNext();
                        if (nextBarrage != null) {
                            // The wait before the next run comes from the following item, so its
                            // delayShow is the gap before it appears.
                            delay = nextBarrage.delayShow;
                        }
                    }

                    if (running) {
                        AppGlobals.runOnMainThreadDelayed(this, delay);
                    } else {
                        // Clearing this lets a later scheduleNext build a new task.
                        pendingTask = null;
                    }
                }
            };
            // The first wait is the first item's delayShow, clamped to at least zero.
            AppGlobals.runOnMainThreadDelayed(pendingTask, Math.max(0, CollectionUtil.getFirst(barrages).delayShow));
        }
    }

    private int nextIndex() {
        if (CollectionUtil.isEmpty(barrages)) {
            return -1;
        }

        int next = currentIndex + 1;
        if (next >= barrages.size()) {
            // With three items and currentIndex 2, this gives 0 when repeat is on; otherwise it
            // gives -1, which peekNext turns into null.
            next = repeat ? 0 : -1;
        }
        return next;
    }

    private Barrage peekNext() {
        int index = nextIndex();
        return index >= 0 ? barrages.get(index) : null;
    }

    public interface BarragePresenter {

        void present(Barrage barrage);
    }
}
