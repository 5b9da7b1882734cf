package app.ui;

public class AccountSuffixField extends IntegerField
{

    public AccountSuffixField(CodeTextField codetextfield, String s)
    {
        // The first 4 columns of the code field are a fixed prefix; the number gets the rest.
        super(codetextfield.getColumns() - 4);
        textField = codetextfield;
        defaultValue = s;
    }

    @Override
	public void set(Object obj)
    {
        // Old number and code are read before super.set replaces the number.
        Object oldNumber = get();
        String s = (String)textField.get();
        int i = textField.getColumns();
        super.set(obj);
        // Re-formats only if the full-width code's suffix equals the old number, keeping its
        // 4-character prefix.
        if(oldNumber != null && obj != null && s != null && s.length() == i && oldNumber.equals(Integer.valueOf(s.substring(4))))
            formatPadded(s.substring(0, 4));
    }

    public void parseText()
    {
        // The default prefix should be 4 characters so the zero padding lands after it.
        formatPadded(defaultValue);
    }

    // writes the 4-character prefix followed by the number, zero-padded to the field's width
    private void formatPadded(String s)
    {
        int i = textField.getColumns();
        StringBuilder strbuf = new StringBuilder(i);
        strbuf.append(s);
        // A field without a number (after a clear) leaves only the zero-padded prefix.
        if (get() != null)
            strbuf.append(get());
        while(strbuf.length() < i)
            strbuf.insert(4, '0');
        textField.set(strbuf.toString());
    }

    private CodeTextField textField;
    private String defaultValue;
}
