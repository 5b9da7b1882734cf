/*
 * Asks the user to confirm updating a VAT register record and offers check boxes for what to
 * update. The accounting entry box and its wording appear only when accounting is enabled, and the
 * details box always appears. showCentered clears confirmed before each showing, and only the
 * accept button's listener sets it, so isConfirmed reports true only after an accept during the
 * latest showing.
 */
package app.ui;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JToolBar;
import javax.swing.border.EmptyBorder;

class VatUpdateConfirmDialog extends BaseDialog
{
  /**
   * Package visible so VatUpdateConfirmListener can set it.
   */
  boolean confirmed;
  /**
   * Shown only when accounting is enabled; the other box carries the details text given to the
   * constructor.
   */
  BoundCheckBox entryLabel;
  BoundCheckBox updateLabel;
  final VatRegisterForm owner;
  
  VatUpdateConfirmDialog(VatRegisterForm form, String details)
  {
    super(form.getApplication(), "Atención", true);
    owner = form;
    setResizable(false);
    entryLabel = new BoundCheckBox(" Actualizar  Asiento");
    updateLabel = new BoundCheckBox(" Actualizar  "+details);
    ScaledIconButton acceptButton = new ScaledIconButton(Icons.acceptIcon);
    // Accepting goes through VatUpdateConfirmListener, the only place that sets confirmed.
    PreferencesDialog.bindButton(acceptButton, "Aceptar", new VatUpdateConfirmListener(this, form));
    JToolBar controlBar = new JToolBar();
    controlBar.setBorder(new EmptyBorder(2,2,4,2));
    controlBar.setFloatable(false);
    controlBar.setBorderPainted(true);
    controlBar.add(acceptButton);
    controlBar.add(new JLabel("  Aceptar"));
    GridFormPanel mainPanel = new GridFormPanel();
    mainPanel.setBorder(new LabeledBorder());
    // With accounting enabled, the message also mentions the entry; in both cases the details text
    // is shown in lower case.
    if (AccountingParams.isEnabled())
    {
      mainPanel.addComponentRow(new PlainTextArea("La actualización de un registro de IVA\nimplica la modificación del asiento y\nde los "+details.toLowerCase()+" asociados."));
      mainPanel.addVerticalSpace(4);
      mainPanel.addComponentRow(entryLabel);
      mainPanel.addComponentRow(updateLabel);
    }
    else
    {
      mainPanel.addComponentRow(new PlainTextArea("La actualización de un registro de IVA implica\nla modificación de los "+details.toLowerCase()+" asociados."));
      mainPanel.addVerticalSpace(4);
      mainPanel.addComponentRow(updateLabel);
    }
    ((JComponent)getContentPane()).setBorder(new EmptyBorder(6,5,5,5));
    getContentPane().add(controlBar, BorderLayout.NORTH);
    getContentPane().add(mainPanel, BorderLayout.CENTER);
    pack();
  }

  @Override
  public void showCentered()
  {
    // Focus goes to the first box that is shown.
    UiHelper.requestFocusLater(AccountingParams.isEnabled() ? entryLabel : updateLabel);
    // Cleared before showing so an earlier acceptance doesn't carry over.
    confirmed = false;
    super.showCentered();
  }
  
  final boolean isConfirmed()
  {
    return confirmed;
  }
}
