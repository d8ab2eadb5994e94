package com.draratro.android.dsbridge;

/**
 * void complete();
 * void complete(ReturnType retValue);
 */
public interface CompletionHandler<T>
{

	/**
	 * 完成一个方法，提供一个参数来返回数据给js
	 */
	void complete(T retValue);

	/**
	 * 完成一个方法，js将不会接到返回数据
	 */
	void complete();

	/**
	 * 用来同js方法数据传递，调用这个方法，会去调js正在等待接收数据的(js地址)方法
	 */
	void setProgressData(T value);

	void intermediateResult(T value);
}
