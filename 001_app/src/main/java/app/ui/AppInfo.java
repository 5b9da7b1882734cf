/*
 * Supplies fixed descriptive strings for the application; the constructor also sets the platform
 * app name to the same value getShortName returns, and identity returns its argument unchanged.
 */
package app.ui;

import lib.util.Described;
import lib.util.PlatformUtil;

public class AppInfo implements Described {
    public AppInfo() {
        PlatformUtil.setAppName("7.0.8");
    }

    public static String identity(String value) {
        return value;
    }

    @Override
    public String getDescription() {
        return "Cont4 ®";
    }

    @Override
    public String getShortName() {
        return "7.0.8";
    }

    @Override
    public String getKey() {
        return "2000-2013";
    }
}
