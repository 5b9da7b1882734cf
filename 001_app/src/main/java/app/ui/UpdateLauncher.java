/*
 * Starts the update window after recording the caller through PlatformUtil.
 */
package app.ui;

public class UpdateLauncher {

    public static void launch(String[] args) {
        lib.util.PlatformUtil.recordCaller();
        UpdateWindow.main(args);
    }

}
