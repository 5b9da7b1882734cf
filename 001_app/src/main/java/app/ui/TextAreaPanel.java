package app.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.MouseListener;

import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JViewport;

import lib.util.Holder;

/**
 * A multi-line text field.
 */
class TextAreaPanel extends JPanel implements Holder {
    /**
     * The text area.
     */
    private JTextArea textArea;

    /**
     * Construct a text area sized from the field specification.
     * @param column the field specification
     */
    public TextAreaPanel(FieldSpec column) {
        super(new BorderLayout());

        // The spec's length becomes the row count and its row becomes the column count of the
        // area.
        textArea = new CompactTextArea(this, column.length, column.row);
        textArea.setLineWrap(false);
        textArea.setEnabled(false);
        textArea.setBackground(BrowsePanel.disabledBackground);
        textArea.setDisabledTextColor(BrowsePanel.disabledForeground);

        // A bare viewport without scrollbars, so lines longer than the area are clipped.
        JViewport   viewPort = new JViewport();

        viewPort.add(textArea);
        add(viewPort);
    }

    /**
     * Returns the text of the area.
     */
    @Override
    public Object get() {
        return textArea.getText();
    }

    /**
     * Sets the standard interface {@link Holder} value for the container.
     */
    @Override
    public void set(Object value)  {
        // Any non-String value fails the cast. The caret is reset so the view starts at the top.
        textArea.setText((String)value);
        textArea.setCaretPosition(0);
    }

    /**
     * Sets the background color.
     * @param c the color to set
     */
    @Override
    public void setBackground(Color c) {
        super.setBackground(c);

        // The JPanel constructor can set the background before textArea is assigned.
        if (textArea != null) {
            textArea.setBackground(c);
        }
    }

    @Override
    public void addMouseListener(MouseListener ml) {
        // Listeners go to the text area, which covers the panel and receives the clicks.
        textArea.addMouseListener(ml);
    }
}
