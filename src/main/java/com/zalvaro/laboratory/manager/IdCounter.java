/*
 * Holds one static, mutable integer counter starting at 1, plus a singleton instance.
 */
package com.zalvaro.laboratory.manager;

/**
 * ID 计数器，从 1 开始。
 */
public final class IdCounter {

    public static int counter = 1;

    public static final IdCounter INSTANCE = new IdCounter();
}
