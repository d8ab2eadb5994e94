/*
 * A runtime-visible annotation on types that carries an int main colour tone. LIGHT and DARK hold
 * the white and black values.
 */
package com.weltezo.android.util.ui;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 主要颜色色调 <br>
 * 提供了黑色和白色 <br>
 * 要设置非法色调则只能新增对应标识
 *
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface MainColorTone {
    int LIGHT = 0xFFFFFFFF;
    int DARK = 0xFF000000;

    int value();
}
