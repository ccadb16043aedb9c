package com.zalvaro.laboratory.utils;

/** Texts shown by more than one part of the app. */
public final class StringConstants {
    public static final String BOTTOM_INSUFFICIENT_SPACE = "底部空间不足，无法放置元件";

    private StringConstants() {
    }
}
