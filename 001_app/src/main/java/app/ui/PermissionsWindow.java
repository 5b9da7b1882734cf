/*
 * Opens a resizable window for menu permissions, building a PermissionTree from the given settings
 * and a MenuPermissionsFrame on this window. createItem supplies the matching lookup dialog over
 * MENPERMISOS.
 */
package app.ui;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.UIManager;

public class PermissionsWindow extends FormWindow {

    PermissionTree menuPanel;
    static final Color selectionColor = (Color) UIManager.get("TextField.selectionBackground");

    public PermissionsWindow(Application owner, ReportSettings state) {
        super(owner);
        setResizable(true);
        menuPanel = new PermissionTree(this, state);
        new MenuPermissionsFrame(this);
    }

    public static LookupDialog createItem(Application app) {
        return new LookupDialog(app, "Permisos de Menús", "MENPERMISOS", 2, 40);
    }

    // Keeps the window at least as tall as it is wide.
    @Override
    public Dimension getMinimumSize() {
        // The superclass size is copied before its height is changed. A 300 by 400 minimum becomes
        // 300 by 300.
        Dimension size = new Dimension(super.getMinimumSize());
        size.height = size.width;
        return size;
    }
}
