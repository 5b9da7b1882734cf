/*
 * Internal frame that shows one line of progress text while a report job runs, and lets the user
 * cancel it. A ProgressTimer is built with the frame and started in restoreFrame. Cancelling works
 * by cooperation: canClose never lets the window close. After confirmation it only clears the
 * cancellable flag, and the worker's next updateMessage call then throws SQLException, which
 * unwinds the work.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.sql.SQLException;

import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

/**
	Ventana utilizada para mostrar mensajes al generar un informe o realizar
	algún otro proceso que interactúa con la base de datos.
*/

class ProgressFrame extends BaseInternalFrame {

	private JLabel messageLabel = new SafeLabel();

	private boolean cancellable = true;

	private ProgressTimer progressThread;

	final ReportBase job;

	public ProgressFrame(ReportBase job) {
		super(job.getTitle());
		this.job = job;
		setFrameIcon(Icons.reportIcon);
		progressThread = new ProgressTimer(this, job.getTitle());
	}

	@Override
	public void restoreFrame() {
		messageLabel.setFont(UiHelper.boldFont);
		/* Texto de muestra para dimensionar la ventana antes de vaciar la etiqueta. */
		String preferredSampleText = "12345678901234567890123456789012345678901234567890";
		// The sample is widened when the title plus twelve characters is longer than fifty; for
		// example, a 45-character title gives a 57-character sample.
		if (preferredSampleText.length() < job.getTitle().length() + 12) {
			preferredSampleText = job.getTitle() + "XXXXXXXXXXXX";
		}
		messageLabel.setFont(UiHelper.boldFont);
		messageLabel.setText(preferredSampleText);
		messageLabel.setBorder(new EmptyBorder(10, 10, 10, 10));
		Container root = getContentPane();
		root.add(messageLabel, BorderLayout.CENTER);
		pack();
		// The label is emptied after pack, so the window keeps the size of the sample text without
		// showing it.
		messageLabel.setText("");
		progressThread.start();
		super.restoreFrame();
	}

	@Override
	public boolean canClose() {
		if (!cancellable) {
			return false;
		}
		String cancelMessageTitle = "¿Desea cancelar el proceso?";
		if (Dialogs.confirm(this, job.getTitle(), cancelMessageTitle, " Sí ", " No ", Dialogs.QUESTION)) {
			cancellable = false;
			messageLabel.setText("Cancelando proceso...");
		}
		return false;
	}

	public void updateMessage(String message) throws SQLException {
		if (!cancellable) {
			throw new SQLException("Se ha cancelado el proceso.");
		}
		messageLabel.setText(message);
	}

}
