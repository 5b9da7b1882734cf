/*
 * Hosts a print job: it shows a page counter and runs PrintTask on its own thread. printJob is
 * shared with that task. The task sets it, canClose cancels and nulls it, and the task nulls it
 * again when done. The page source is wrapped in ThrottledPageSource, so fetching pages updates
 * statusLabel, while fallbackSource is passed on unwrapped.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

import lib.util.StreamedThread;

public class PrintJobFrame extends BaseInternalFrame {
	
	private String title;
	Dimension pageSize;
	Insets margins;
	boolean colorMode;
	boolean doubleSided;
	JLabel statusLabel = new SafeLabel();
	PageSource pageSource;
	PageSource fallbackSource;
	boolean collate;
	String printerName;
	int copies;
	volatile PagePrinter printJob;
	ProgressTimer worker;
	
	public PrintJobFrame(
			String title, Dimension pageSize, Insets margins, boolean colorMode,
			boolean doubleSided, PageSource pageSource, PageSource fallbackSource,
			boolean collate, String printerName, int copies) {
		super(title);
		
		setFrameIcon(Icons.printIcon);
		worker = new ProgressTimer(this, title);
		this.title = title;
		this.pageSize = pageSize;
		this.margins = margins;
		this.colorMode = colorMode;
		this.doubleSided = doubleSided;
		this.pageSource = new ThrottledPageSource(this, pageSource);
		this.fallbackSource = fallbackSource;
		this.collate = collate;
		this.printerName = printerName;
		this.copies = copies;
		statusLabel.setFont(UiHelper.boldFont);
		// A long placeholder text is set before pack, so the frame is sized wide enough for later
		// status texts, and is then replaced.
		statusLabel.setText(title + "XXXXXXXXXXXX");
		statusLabel.setBorder(new EmptyBorder(10, 10, 10, 10));
		getContentPane().add(statusLabel, BorderLayout.CENTER);
		pack();
		statusLabel.setFocusable(true);
		statusLabel.setText("P\u00e1gina:  ");
	}
	
	@Override
	public boolean canClose() {
		if (printJob != null && Dialogs.confirm(this, title,
				"\u00bf Desea cancelar la impresi\u00f3n ?",
				"S\u00ed", "No", Dialogs.DEFAULT_OPTION)) {
			printJob.cancel();
			printJob = null;
			statusLabel.setText("Cancelando impresi\u00f3n...");
		}
		return false;
	}
	
	public void startPrinting() {
		// Starting while a job is still referenced throws AssertionError. Output and error streams
		// come from BaseFrame for this frame.
		if (printJob != null) {
			throw new AssertionError();
		}
		worker.start();
		restoreFrame();
		StreamedThread thread = new PrintTask(this);
		thread.setOutStream(BaseFrame.getOut(this));
		thread.setErrStream(BaseFrame.getErr(this));
		thread.setPriority(Thread.NORM_PRIORITY);
		thread.start();
	}
	
}
