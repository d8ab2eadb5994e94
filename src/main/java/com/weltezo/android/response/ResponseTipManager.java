package com.weltezo.android.response;

import org.greenrobot.eventbus.EventBus;

/**
 * Whether there are new responses the user has not seen (tipType 0: none). Every change is posted
 * as a TipEvent so the tab bar can show or hide its badge.
 */
public class ResponseTipManager {
	private static final ResponseTipManager sInstance = new ResponseTipManager();

	private int mTipType;

	public static ResponseTipManager getInstance() {
		return sInstance;
	}

	private ResponseTipManager() {
	}

	public int getTipType() {
		return mTipType;
	}

	public void setTipType(int tipType) {
		if (mTipType == tipType) {
			return;
		}
		mTipType = tipType;
		EventBus.getDefault().post(new TipEvent(tipType));
	}

	public static class TipEvent {
		public final int tipType;

		public TipEvent(int tipType) {
			this.tipType = tipType;
		}
	}
}
