/*
 * Callback whose single method receives a returned value of type T.
 */
package com.draratro.android.dsbridge;

public interface OnReturnValue<T>
{
	void onValue(T retValue);
}
