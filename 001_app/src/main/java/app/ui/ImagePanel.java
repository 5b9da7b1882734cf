package app.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.Holder;
import lib.util.SimpleHolder;

/**
 * Shows image bytes fitted to the panel while keeping the aspect ratio. The decoded Image is
 * cached next to the bytes it came from.
 */
public class ImagePanel extends JPanel implements Holder 
{
	byte[] data;

	private Image image;
	/**
	 * These static fields are shared by every panel, so the decoded image can pass between panels
	 * along with its byte array. They are guarded by the class lock.
	 */
	private static byte[] clipboardData;
	private static Image clipboardImage;
	private JComponent canvas = new ImageCanvas(this);

	public ImagePanel() 
	{
		super(new BorderLayout());
		add(canvas, BorderLayout.CENTER);
	}

	public ImagePanel(int width, int height) 
	{
		super(new BorderLayout());
		add(canvas, BorderLayout.CENTER);
		setMinimumSize(new Dimension(width, height));
	}

	/* Define los datos del formulario. */
	@Override
	public void set(Object data) 
	{
		synchronized (ImagePanel.class) {
			// The cached image is reused only when the very same array reference comes back from
			// get(); any other data is decoded again the next time it is painted.
			image = (data == clipboardData) ? clipboardImage : null;
		}
		
		this.data = (byte[]) data;
		canvas.repaint();
	}

	/* Obtiene el objeto adjunto al formulario. */
	@Override
	public Object get() 
	{
		synchronized (ImagePanel.class) {
			// Records the current bytes and their decoded image so that a later set() with this
			// same array can skip decoding.
			clipboardData = data;
			clipboardImage = image;
		}
		
		return data;
	}

	/* Devuelve el nombre de la imagen del fichero leido. */
	public String openImage() 
	{
		FileDialogHelper chooser = new FileDialogHelper();
		chooser.setTitle("Leer Imagen");

		if (!chooser.showOpenDialog(this)) {
			return null;
		}

		File file = chooser.getFileWithExtension();
		SimpleHolder name = new SimpleHolder();
		// The name is stored in the holder only after the whole file has been read and passed to
		// set(). BaseFrame.invokeLater runs the loader on the console worker and returns only when
		// it has finished, so the holder is filled when it is read below.
		BaseFrame.invokeLater(this, new ImageLoader(this, file, name));
		return (String) name.get();
	}

	/*
	 * Guarda la imagen asociada al formulario en el fichero con el nombre
	 * indicado.
	 */
	public void saveImage(String filename) 
	{
		FileDialogHelper chooser = new FileDialogHelper();
		chooser.setTitle("Guardar Imagen");
		chooser.setFileName(filename);

		if (!chooser.showSaveDialogConfirmed(this)) {
			return;
		}

		BaseFrame.invokeLater(this, new ImageSaver(this, chooser.getFileWithExtension()));
	}

	void paintImage(Graphics2D g) 
	{
		// The image is decoded lazily on the first paint after set() has cleared it.
		if (image == null && data != null) {
			image = new ImageIcon(data).getImage();
		}

		if (image == null) {
			return;
		}

		g.setRenderingHint(RenderingHints.KEY_RENDERING,
				           RenderingHints.VALUE_RENDER_QUALITY);
		Rectangle r = canvas.getBounds();

		int areaW = r.width;
		int areaH = r.height;
		int imgW = image.getWidth(null);
		int imgH = image.getHeight(null);

		int dimW;
		int dimH;

		// Fits to the width when the area is proportionally wider than the image, otherwise to the
		// height. For example, a 200x100 area with a 400x100 image gives 200x50, drawn at y=25.
		if (areaW * imgH < areaH * imgW) {
			dimW = areaW;
			dimH = imgW;
		} else {
			dimW = areaH;
			dimH = imgH;
		}

		int calcW = imgW * dimW / dimH;
		int calcH = imgH * dimW / dimH;
		int x = (areaW - calcW) / 2;
		int y = (areaH - calcH) / 2;

		g.drawImage(image, x, y, x + calcW, y + calcH, 0, 0, imgW, imgH, null);
	}
}
