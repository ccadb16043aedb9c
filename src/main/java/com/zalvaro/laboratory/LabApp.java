/*
 * Application subclass for the app, with no fields or callbacks of its own.
 */
package com.zalvaro.laboratory;

import android.app.Application;

public final class LabApp extends Application {
}
