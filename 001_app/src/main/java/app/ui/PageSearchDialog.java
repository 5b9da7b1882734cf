/*
 * Modal dialog that asks for a page number to jump to. ViewerFrame fills the field with the
 * current page through notifyModal and then calls showCentered. The accept button or Enter fires
 * PageSearchOkListener, which sets accepted and closes the dialog. Right after showCentered
 * returns, the viewer reads init to learn whether the dialog was accepted and getPageNumber for
 * the value, and it clamps that value to the valid range itself.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

class PageSearchDialog extends BaseDialog {

  /**
   * Only PageSearchOkListener sets this, and showCentered resets it, so closing the dialog any
   * other way reads as not accepted.
   */
  boolean accepted = false;

  private IntegerField pageNumberField = new IntegerField(5);

  final ViewerFrame viewer;
  
  PageSearchDialog(ViewerFrame viewer, JFrame parentFrame) {
    super(parentFrame, "Buscar Página", true);
    this.viewer = viewer;
    ActionListener acceptListener = new PageSearchOkListener(this, viewer);
    ScaledIconButton acceptButton = new ScaledIconButton(Icons.acceptIcon);
    String actionName = PreferencesDialog
      .bindButton(acceptButton, "Aceptar", acceptListener);
    // Enter anywhere in the dialog window runs the same action as the accept button.
    acceptButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke
      .getKeyStroke(KeyEvent.VK_ENTER, 0), actionName);
    JToolBar bar = new JToolBar();
    bar.setFloatable(false);
    bar.setBorderPainted(true);
    bar.setBorder(new EmptyBorder(2, 2, 3, 0));
    bar.add(acceptButton);
    bar.add(new JLabel("  Aceptar"));
    FormPanel panel = new FormPanel();
    panel.setBorder(new LabeledBorder());
    panel.addLabeledIcon("Número de Página:", pageNumberField,
      Icons.acceptIcon);
    ((JComponent) getContentPane()).setBorder(new EmptyBorder(4, 4, 4, 4));
    getContentPane().add(bar, BorderLayout.NORTH);
    getContentPane().add(panel, BorderLayout.CENTER);
    setResizable(false);
    pack();
    pageNumberField.onToggle(false);
    pageNumberField.onState(true);
  } // PageSearchDialog

  @Override
  public void showCentered() {
    // Cleared before each showing so that an accept from an earlier session does not carry over.
    accepted = false;
    UiHelper.requestFocusLater(pageNumberField);
    super.showCentered();
  } // showCentered

  public boolean init() {
    return accepted;
  } // init

  public void notifyModal(int currentPage) {
    pageNumberField.setValue(currentPage);
  } // notifyModal

  public int getPageNumber() {
    return pageNumberField.getValue();
  } // getPageNumber

} // PageSearchDialog
