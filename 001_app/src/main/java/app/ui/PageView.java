/*
 * Shows one or two pages on a canvas centred in a scroll pane, with arrow, Home and End keys bound
 * to the scroll bars. setPages and setZoom only update pageBounds, zoom and canvasSize, and set
 * needsLayout when the size changes. refresh must follow them: it either revalidates the panel or
 * just repaints the canvas. PageCanvas and the scroll actions read these package-private fields
 * directly.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;

import lib.util.PlatformUtil;

public final class PageView extends JPanel {
	
	/**
	 * Union of the top and bottom page bounds, in page units before zoom.
	 */
	Rectangle pageBounds;
	/**
	 * The same Dimension object is handed out by PageCanvas.getPreferredSize and is mutated in
	 * place.
	 */
	Dimension canvasSize;
	private JComponent canvas;
	private JViewport viewport;
	JScrollBar horizontalBar;
	JScrollBar verticalBar;
	
	PageFrame topPage;
	PageFrame bottomPage;
	double zoom = 0.0;
	/**
	 * Volatile, so a flag set by setPages or setZoom is seen by refresh even when it runs on
	 * another thread.
	 */
	private volatile boolean needsLayout = false;
	
	public PageView(Dimension pageSize) {
		super(new BorderLayout());
		pageBounds = new Rectangle(pageSize);
		canvasSize = new Dimension(pageSize);
		canvas = new PageCanvas(this);
		
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 4, 4));
		panel.setBackground(Color.white);
		panel.add(canvas);
		JScrollPane scrollPane = new JScrollPane(panel);
		if (PlatformUtil.isMacOs && UiHelper.isSystemLookAndFeel()) {
			scrollPane.setBorder(null);
		}
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		viewport = scrollPane.getViewport();
		add(scrollPane, BorderLayout.CENTER);
		
		horizontalBar = scrollPane.getHorizontalScrollBar();
		// The bars never take focus; the keys are bound WHEN_IN_FOCUSED_WINDOW, so they fire while
		// any component in the window has focus.
		horizontalBar.setFocusable(false);
		// Each arrow-key action steps by this unit increment of 30.
		horizontalBar.setUnitIncrement(30);
		
		String key0 = "izquierda";
		Action action0 = new PageViewScrollLeftAction(this);
		horizontalBar.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), key0);
		horizontalBar.getActionMap().put(key0, action0);
		
		String key1 = "derecha";
		Action action1 = new PageViewScrollRightAction(this);
		horizontalBar.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), key1);
		horizontalBar.getActionMap().put(key1, action1);
		
		verticalBar = scrollPane.getVerticalScrollBar();
		verticalBar.setFocusable(false);
		verticalBar.setUnitIncrement(30);
		
		String key2 = "arriba";
		Action action2 = new PageViewScrollUpAction(this);
		verticalBar.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), key2);
		verticalBar.getActionMap().put(key2, action2);
		
		String key3 = "abajo";
		Action action3 = new PageViewScrollDownAction(this);
		verticalBar.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), key3);
		verticalBar.getActionMap().put(key3, action3);
		
		String key4 = "inicio";
		Action action4 = new PageViewScrollHomeAction(this);
		verticalBar.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0), key4);
		verticalBar.getActionMap().put(key4, action4);
		
		String key5 = "fin";
		Action action5 = new PageViewScrollEndAction(this);
		verticalBar.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_END, 0), key5);
		verticalBar.getActionMap().put(key5, action5);
	}
	
	/**
	 * topPage must not be null, since its bounds are read first. Scrolling returns to the top
	 * left, and the canvas is resized for the new bounds at the current zoom.
	 */
	public void setPages(PageFrame topPage, PageFrame bottomPage) {
		pageBounds = new Rectangle(topPage.getBounds());
		
		if (bottomPage != null) {
			pageBounds.add(bottomPage.getBounds());
		}
		this.topPage = topPage;
		this.bottomPage = bottomPage;
		horizontalBar.setValue(0);
		verticalBar.setValue(0);
		
		// Scaled size including padding: for bounds of 500x700 at zoom 0.5, this gives 252x352.
		int oldPageWidth = (int) (getPageWidth() * zoom);
		int oldPageHeight = (int) (getPageHeight() * zoom);
		
		// Layout is only flagged when the size actually changes; otherwise refresh just repaints
		// the canvas.
		if (oldPageWidth != canvasSize.width || oldPageHeight != canvasSize.height) {
			canvasSize.width = oldPageWidth;
			canvasSize.height = oldPageHeight;
			canvas.setSize(canvasSize);
			needsLayout = true;
		}
	}
	
	public int getPageWidth() {
		// Adds 2 units of padding on each side, matching the translate in PageCanvas.
		return pageBounds.width + 4;
	}
	
	public int getPageHeight() {
		return pageBounds.height + 4;
	}
	
	public int getViewWidth() {
		return viewport.getWidth() - 12;
	}
	
	public int getViewHeight() {
		return viewport.getHeight() - 12;
	}
	
	public void setZoom(double zoom) {
		// Changes under 0.01 are ignored: going from 1.0 to 1.005 neither resizes the canvas nor
		// flags layout.
		if (Math.abs(zoom - this.zoom) < 0.01) {
			return;
		}
		this.zoom = zoom;
		canvasSize.width = (int) (getPageWidth() * zoom);
		canvasSize.height = (int) (getPageHeight() * zoom);
		canvas.setSize(canvasSize);
		needsLayout = true;
	}
	
	public void refresh() {
		// A changed canvas size needs revalidate so the surrounding FlowLayout and scroll pane
		// pick up the new preferred size.
		if (needsLayout) {
			needsLayout = false;
			revalidate();
			repaint();
		} else {
			canvas.repaint();
		}
	}
	
}
