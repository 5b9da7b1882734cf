/*
 * Non-editable, non-focusable HTML pane for the help window. Each load passes through setPage,
 * which first updates the window's history. It then goes through getStream, which builds the shown
 * text from a header, the page and a footer taken from the window's pageIndex, converted by
 * EntityInputStream. Link activation and mouse clicks are handled by LinkActivationListener and
 * LinkClickAdapter.
 */
package app.ui;

import java.awt.Cursor;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLEditorKit;

class HelpPage extends JEditorPane
{
	URL currentPage;
	int loadCount = 0, renderCount = 0;
	final HelpWindow helpWindow;

	HelpPage(HelpWindow helpWindow)
	{
		this.helpWindow = helpWindow;

		setEditorKit(new HTMLEditorKit());
		setEditable(false);
		setFocusable(false);

		HyperlinkListener hyperListener = new LinkActivationListener(this, helpWindow);
		addHyperlinkListener(hyperListener);
		MouseListener mouseListener = new LinkClickAdapter(this, helpWindow);
		addMouseListener(mouseListener);
	}

	// Rodea la página con cabecera y pie, convirtiendo los caracteres extendidos.

	@Override
	protected InputStream getStream(URL url) throws IOException
	{
		URL pageURL = null;
		// The head of the back history, or null when it is empty, is passed to the header builder
		// along with the URL being loaded.
		if(!helpWindow.backHistory.isEmpty()) pageURL = (URL)helpWindow.backHistory.getFirst();
		InputStream firstStream = helpWindow.pageIndex.getHeaderStream(url, pageURL);
		InputStream midStream = super.getStream(url);
		InputStream lastStream = helpWindow.pageIndex.getFooterStream(url);
		InputStream seqStream = new SequenceInputStream(firstStream, midStream);
		seqStream = new SequenceInputStream(seqStream, lastStream);
		return new EntityInputStream(seqStream);
	}

	@Override
	public void setPage(URL url)
	{
		// Any failure, including one from the history update, replaces the pane text with the
		// exception's string instead of propagating.
		try
		{
			currentPage = null;
			// History is recorded before super.setPage, so recordHistory still sees the old page
			// through getPage.
			helpWindow.recordHistory(url);
			super.setPage(url);
		}
		catch(Throwable e) { setText(e.toString()); }
	}

	final void showPageWaiting(URL url)
	{
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		setPage(url);
	}
}
