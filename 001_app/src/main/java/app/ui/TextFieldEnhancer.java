/*
 * Zero-padded field that registers a TextFieldSetter validator on itself. The second constructor
 * takes its display size from the accounting parameters' movement level.
 */
package app.ui;

public class TextFieldEnhancer
extends ZeroPaddedField
{
    public TextFieldEnhancer(int displaySize)
    {
        super(displaySize);
        addSelectAllOnFocus(this);
    }//constructor


    public TextFieldEnhancer(AccountingParams rowSet)
    {
        this(rowSet.getMovementLevel());
    }//constructor


    public static void addSelectAllOnFocus(CodeTextField t)
    {
        t.addValidator(new TextFieldSetter(t));
    }//addSelectAllOnFocus()
}//class
