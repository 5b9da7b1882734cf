/*
 * Task queued by BaseDialog.pack that fixes the dialog's minimum width at the packed preferred
 * width.
 */
package app.ui;

import java.awt.Dimension;

class MinimumSizeTask implements Runnable
{
 final Dimension preferredSize;
 final BaseDialog dialog;

 MinimumSizeTask(BaseDialog _dialog, Dimension _preferredSize)
  {
   dialog = _dialog;
   preferredSize = _preferredSize;
  }

 public void run()
  {
   // The window's extra height plus the content minimum: a dialog preferring 300 whose content
   // prefers 260 and needs 180 gets 220.
   int height = dialog.getPreferredSize().height - dialog.getContentPane().getPreferredSize().height + dialog.getContentPane().getMinimumSize().height;
   dialog.setMinimumSize(new Dimension(preferredSize.width, height));
  }
}
