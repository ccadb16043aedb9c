/*
 * Mutable pair of a MainActivity.VState value and the long timestamp stored with it.
 */
package com.zalvaro.laboratory.ui;

public final class StateEntry {
    public MainActivity.VState state;
    public long timestamp;
}
