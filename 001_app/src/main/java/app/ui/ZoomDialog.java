/*
 * Modal dialog for choosing the viewer's zoom, with three radio options in one ButtonGroup: fit
 * width, fit height or a typed percentage. When a fit option gains focus, it is selected and the
 * percentage field is filled with the computed fit. Clicking a fit option also accepts and closes
 * the dialog, while clicking the percentage option moves focus to the field. After an accept,
 * showCentered makes the chosen option the viewer's zoomMode and uses the field value divided by
 * 100 as the page view's zoom.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

class ZoomDialog extends BaseDialog {

  /**
   * Set by ZoomOkListener or ZoomOptionActionListener, and cleared at the start of each
   * showCentered.
   */
  boolean accepted = false;

  private ToggleRadioButton fitWidthOption = new ToggleRadioButton(
    "Ajuste Horizontal");
  private ToggleRadioButton fitHeightOption = new ToggleRadioButton(
    "Ajuste Vertical");
  /**
   * Package-visible so the option listeners can compare against it, select it and focus the field.
   */
  ToggleRadioButton percentOption = new ToggleRadioButton("Porcentaje: ");

  DecimalField percentField = new DecimalField(6, 2);

  final ViewerFrame viewer;
  
  ZoomDialog(ViewerFrame viewer, JFrame parentFrame) {
    super(parentFrame, "Zoom", true);
    this.viewer = viewer;
    ActionListener acceptListener = new ZoomOkListener(this, viewer);
    ScaledIconButton acceptButton = new ScaledIconButton(Icons.acceptIcon);
    String actionName = PreferencesDialog
      .bindButton(acceptButton, "Aceptar", acceptListener);
    // Enter anywhere in the dialog window runs the accept button's action.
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
    panel.addNext(fitWidthOption);
    panel.nextRow();
    panel.addNext(fitHeightOption);
    panel.nextRow();
    panel.addNext(percentOption);
    panel.addComponent(percentField);
    panel.addIcon(Icons.acceptIcon);
    ((JComponent) getContentPane()).setBorder(new EmptyBorder(4, 4, 4, 4));
    getContentPane().add(bar, BorderLayout.NORTH);
    getContentPane().add(panel, BorderLayout.CENTER);
    setResizable(false);
    pack();
    // The group makes the three options mutually exclusive.
    ButtonGroup group = new ButtonGroup();
    group.add(fitWidthOption);
    group.add(fitHeightOption);
    group.add(percentOption);
    FocusListener selectListener = new ZoomOptionFocusListener(this, viewer);
    fitWidthOption.addFocusListener(selectListener);
    fitHeightOption.addFocusListener(selectListener);
    percentOption.addFocusListener(selectListener);
    ActionListener actionListener = new ZoomOptionActionListener(this, viewer);
    fitWidthOption.addActionListener(actionListener);
    fitHeightOption.addActionListener(actionListener);
    percentOption.addActionListener(actionListener);
    fitWidthOption.onToggle(false);
    fitWidthOption.onState(true);
    fitHeightOption.onToggle(false);
    fitHeightOption.onState(true);
    percentOption.onToggle(false);
    percentOption.onState(true);
    percentField.onToggle(false);
    percentField.onState(true);
    percentField.addFocusListener(new ZoomFieldFocusListener(this, viewer));
  } // ZoomDialog

  /**
   * Fills the percentage field with the fit for the selected fit option. When the percentage
   * option is selected, the field keeps what the user typed.
   */
  final void applySelection() {
    BigDecimal result = null;
    if (fitWidthOption.isSelected()) {
      result = viewer.computeZoom(true);
    } else if (fitHeightOption.isSelected()) {
      result = viewer.computeZoom(false);
    } // if
    if (result != null) {
      percentField.setDecimal(result);
    }
  } // applySelection

  @Override
  public void showCentered() {
    accepted = false;
    // Requesting focus on the width option lets ZoomOptionFocusListener select it and fill the
    // field when the focus arrives.
    UiHelper.requestFocusLater(fitWidthOption);
    super.showCentered();
    // Runs only after an accept; otherwise zoomMode and the zoom stay as they were.
    if (accepted) {
      if (fitWidthOption.isSelected()) {
        viewer.zoomMode = true;
      } else if (fitHeightOption.isSelected()) {
        viewer.zoomMode = false;
      } else {
        // null makes ResizeListener and PaintRunnable keep the fixed percentage instead of
        // refitting.
        viewer.zoomMode = null;
      } // if
      viewer.pageView.setZoom(init());
      viewer.pageView.refresh();
    } // if
  } // showCentered

  /**
   * Turns the field's percentage into a zoom factor; for example, 150.00 gives 1.5. An empty field
   * gives 1.0.
   */
  public double init() {
    BigDecimal value = percentField.getDecimal();
    if (value == null) {
      return 1.0;
    } else {
      return value.doubleValue() / 100.0;
    } // if
  } // init

} // ZoomDialog
