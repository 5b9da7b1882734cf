/*
 * A right-aligned field that holds an optional Integer. The value is cached, cleared by the
 * document on every edit, and parsed again from the text when getValue or runValidators finds it
 * empty.
 */
package app.ui;

import javax.swing.JTextField;
import javax.swing.text.Document;

public class IntegerField extends CodeTextField 
{
	Integer value;
	boolean allowNegative;

	public IntegerField(int columns, boolean allowNegative) 
	{
		super(columns);
		assert columns > 0;
		this.allowNegative = allowNegative;
		setHorizontalAlignment(JTextField.RIGHT);
	}

	public IntegerField(int columns) 
	{
		this(columns, true);
	}

	public void setValue(Integer value) 
	{
		setText((value == null) ? "" : value.toString());
		// Assigned after setText, because changing the text clears value through the document.
		this.value = value;
	}

	private Integer parseText() 
	{
		String txt = getText();
		return (txt.length() > 0) ? Integer.valueOf(txt) : null;
	}

	public Integer getValue() 
	{
		if (value == null) {
			try {
				// Parsing again also rewrites the text, so "007" becomes "7". Empty text gives
				// null, and text that cannot be parsed leaves value null.
				setValue(parseText());
			} catch (NumberFormatException e) {
			}
		}
		
		return value;
	}

	@Override
	public Object get() 
	{
		return getValue();
	}

	@Override
	public void set(Object obj) 
	{
		setValue((Integer) obj);
	}

	public void setAllowNegative(boolean allowNegative) 
	{
		this.allowNegative = allowNegative;
	}

	@Override
	protected Document createDefaultModel() 
	{
		return new IntegerDocument(this);
	}

	@Override
	public boolean runValidators(boolean warnings) 
	{
		if (value != null) {
			return super.runValidators(warnings);
		}

		try {
			Integer newVal = parseText();
			// Read before setValue rewrites the text.
			boolean wasModified = isModified();
			setValue(newVal);
			saveSnapshot(wasModified);
			return super.runValidators(warnings);
		} catch (NumberFormatException e) {
			setValue((Integer) null);
			// Bad text empties the field. With warnings on, it fails at once; otherwise the base
			// validators run without warnings.
			return warnings ? false : super.runValidators(false);
		}
	}
}
