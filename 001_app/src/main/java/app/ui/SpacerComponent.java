/*
 * An empty component that ButtonBar stretches horizontally to spread the spare width around its
 * buttons.
 */
package app.ui;

import javax.swing.JComponent;

class SpacerComponent extends JComponent {
}
