/*
 * Gets the running app's package name by calling ActivityThread.currentApplication through
 * reflection, giving null when there is no application or any reflection step fails.
 */
package com.cyvenor.easydatasource;

import android.app.Application;

class ContextUtils {
    static String getPackageName() {
        try {
            Application app = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return app == null ? null : app.getPackageName();
        } catch (Exception e) {
            return null;
        }
    }
}
