/*
 * Internal frame that shows help pages in a HelpPage, with back and forward history and with
 * previous and next navigation over the page order given by pageIndex. The navigation buttons are
 * passed in and driven by four listener objects that call goBack, goForward, showPreviousIndexPage
 * and showNextIndexPage. Every page change goes through HelpPage.setPage, which calls
 * recordHistory to update both lists and the back and forward listeners. showPage opens a page
 * with empty history. The arrow, Home and End keys scroll the view, and FocusHandler changes the
 * buttons' behaviour as the content pane gains or loses focus.
 */
package app.ui;

import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.net.URL;
import java.util.LinkedList;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

import lib.util.ValueEquality;

public class HelpWindow extends BaseInternalFrame
{
	/**
	 * Supplies file names for base names, the previous and next pages, and the header and footer
	 * streams for each page.
	 */
	SecurityPolicy pageIndex;
	private HelpPage view = new HelpPage(this);
	/**
	 * The most recent entry sits at the head of each list, and recordHistory trims both lists to
	 * 100 entries.
	 */
	LinkedList backHistory = new LinkedList();
	LinkedList forwardHistory = new LinkedList();
	ScaledIconButton backButton, previousButton, nextButton, forwardButton;
	ActionListener backListener = new BackListener(this);
	ActionListener previousListener = new PreviousListener(this);
	ActionListener nextListener = new NextListener(this);
	ActionListener forwardListener = new ForwardListener(this);

	public HelpWindow(String muTitle, SecurityPolicy pageIndex,
	  ScaledIconButton backButton, ScaledIconButton previousButton, ScaledIconButton nextButton, ScaledIconButton forwardButton)
	{
		super(muTitle);

		this.pageIndex = pageIndex;
		this.backButton = backButton;
		this.previousButton = previousButton;
		this.nextButton = nextButton;
		this.forwardButton = forwardButton;
		// Help text is sized one unit above the application's monospaced font.
		this.pageIndex.setFontSize(UiHelper.monoFont.getSize()+1);

		setResizable(true); setClosable(true); setMaximizable(true);
		setSize(600,400);

		JScrollPane scrollPane = new JScrollPane(view); 
		scrollPane.setBorder(null);
		getContentPane().add(scrollPane); // Centro.
		// Made focusable so that FocusHandler, added below, receives gain and loss events from it.
		getContentPane().setFocusable(true); // Para obtener el foco.

		// Teclas de desplazamiento.

		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		JScrollBar horizontalScrollBar = scrollPane.getHorizontalScrollBar();
		JScrollBar verticalScrollBar = scrollPane.getVerticalScrollBar();
		
		// Bindings under this condition fire while the window holding the bars is focused, so the
		// scroll keys work even though neither scroll bar can take focus.
		int inputCondition = JComponent.WHEN_IN_FOCUSED_WINDOW;
		horizontalScrollBar.setFocusable(false);
		verticalScrollBar.setFocusable(false);
		// Each arrow press moves the bar by this amount, since the scroll actions read
		// getUnitIncrement.
		horizontalScrollBar.setUnitIncrement(30);
		verticalScrollBar.setUnitIncrement(30);

		String scrollKey = "izquierda";
		Action action = new ScrollLeftAction(this, horizontalScrollBar);
		horizontalScrollBar.getInputMap(inputCondition).put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), scrollKey);
		horizontalScrollBar.getActionMap().put(scrollKey, action);
		scrollKey = "derecha";
		action = new ScrollRightAction(this, horizontalScrollBar);
		horizontalScrollBar.getInputMap(inputCondition).put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), scrollKey);
		horizontalScrollBar.getActionMap().put(scrollKey, action);
		scrollKey = "arriba";
		action = new ScrollUpAction(this, verticalScrollBar);
		verticalScrollBar.getInputMap(inputCondition).put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), scrollKey);
		verticalScrollBar.getActionMap().put(scrollKey, action);
		scrollKey = "abajo";
		action = new ScrollDownAction(this, verticalScrollBar);
		verticalScrollBar.getInputMap(inputCondition).put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), scrollKey);
		verticalScrollBar.getActionMap().put(scrollKey, action);
		scrollKey = "inicio";
		// Home and End are bound on the vertical bar only, and jump to its top or bottom.
		action = new ScrollHomeAction(this, verticalScrollBar);
		verticalScrollBar.getInputMap(inputCondition).put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0), scrollKey);
		verticalScrollBar.getActionMap().put(scrollKey, action);
		scrollKey = "fin";
		action = new ScrollEndAction(this, verticalScrollBar);
		verticalScrollBar.getInputMap(inputCondition).put(KeyStroke.getKeyStroke(KeyEvent.VK_END, 0), scrollKey);
		verticalScrollBar.getActionMap().put(scrollKey, action);

		FocusListener focusListener = new FocusHandler(this);
		getContentPane().addFocusListener(focusListener);
	}

	public void showPage(String baseName)
	{
		// Forzamos la aparición de la ventana.

		super.restoreFrame();
		
		try
		{
			// pageURL is first put at the head of an empty back history, so recordHistory inside
			// setPage takes its back branch: it removes pageURL and moves any previous page to
			// forward. Both lists are then cleared and the back and forward listeners detached,
			// leaving the new page with no history.
			URL pageURL = resolveUrl(baseName);
			backHistory.clear();
			backHistory.addFirst(pageURL);
			forwardHistory.clear();
			view.setPage(pageURL);
			backHistory.clear();
			forwardHistory.clear();
			backButton.clearActionListener(backListener);
			forwardButton.clearActionListener(forwardListener);
		}
		catch(Throwable e) {
			BaseFrame.printMessage(this, "No se ha encontrado: '" + baseName + "'");
		}

		UiHelper.requestFocus((JComponent)getContentPane());
	}

	// El primero de la historia inferior

	final void goBack() {
		if(!backHistory.isEmpty()) view.setPage((URL)backHistory.getFirst());
	}

	// El primero de la historia superior.

	final void goForward() {
		if(!forwardHistory.isEmpty()) view.setPage((URL)forwardHistory.getFirst());
	}

	// Página anterior del índice.

	final void showPreviousIndexPage() {
		// Uses the path of the page now shown. pageIndex returns null when there is no earlier
		// page, and then nothing changes.
		String targetPageName = view.getPage().getPath();
		targetPageName = pageIndex.getPreviousPage(targetPageName);
		if(targetPageName != null) view.setPage(resolveUrl(targetPageName));
	}

	// Página siguiente del índice.

	final void showNextIndexPage() {
		String targetPageName = view.getPage().getPath();
		targetPageName = pageIndex.getNextPage(targetPageName);
		if(targetPageName != null) view.setPage(resolveUrl(targetPageName));
	}

	/**
	 * Maps baseName to a file name through pageIndex and looks it up as the classpath resource
	 * "/man/" plus that name. On any failure it prints the error itself and returns null.
	 */
	private URL resolveUrl(String baseName)
	{
		try
		{
			String fname = pageIndex.getFileName(baseName);
			if(fname == null) throw new IOException("No se ha encontrado: " + baseName);
			String rname = "/man/" + fname;
			java.net.URL pageURL = HelpWindow.class.getResource(rname);
			if(pageURL == null) throw new IOException("No se ha encontrado: " + rname);
			return pageURL;
		}
		catch(Throwable e) { BaseFrame.printError(this, e); }
		return null;
	}

	/**
	 * Actualiza las historias antes de mostrar nextURL.
	 * Si es la primera de la historia inferior, se retrocede, pasando la página actual a la superior.
	 * En otro caso, la página actual pasa a la inferior y la superior se retira o se vacía.
	 */

	void recordHistory(URL nextURL)
	{
		// This is still the page being left, because HelpPage calls this method before loading
		// nextURL.
		URL curPageURL = view.getPage();

		// Example: with back [A] and current page B, going to A removes A from back and puts B at
		// the head of forward. Going to C instead pushes B onto back and clears forward, unless C
		// is the head of forward, in which case only that head is popped.
		if(!backHistory.isEmpty() && ValueEquality.equalValues(backHistory.getFirst(), nextURL))
		{
			backHistory.removeFirst();
			if(curPageURL != null) forwardHistory.addFirst(curPageURL);
		}
		else // Salto o primera.
		{
			if(curPageURL != null) backHistory.addFirst(curPageURL);
			if(!forwardHistory.isEmpty())
			{
				if(ValueEquality.equalValues(forwardHistory.getFirst(), nextURL))
					forwardHistory.removeFirst();
				else forwardHistory.clear();
			}
		}

		// Acotamos listas.

		while(backHistory.size() > 100) backHistory.removeLast();
		while(forwardHistory.size() > 100) forwardHistory.removeLast();

		// Actualizar botones.

		backButton.setActionListener(backHistory.isEmpty() ? null : backListener);
		// An empty list gets a null listener on its button.
		forwardButton.setActionListener(forwardHistory.isEmpty() ? null : forwardListener);
	}
}
