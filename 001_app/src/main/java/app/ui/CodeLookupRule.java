/*
 * Field verifier that runs the CodeValidator lookup and returns false when it fails. A code that
 * is not found becomes an SQLException, and any SQLException is shown through BaseFrame.printError
 * instead of being rethrown.
 */
package app.ui;

import java.sql.SQLException;

class CodeLookupRule extends FieldVerifier
{

    CodeLookupRule(CodeValidator codevalidator, CodeNameHeader codenameheader)
    {
        codeValidator = codevalidator;
        form = codenameheader;
    }

    @Override
	public boolean verifyInput()
    {
        boolean valid = false;
        try
        {
            if(!codeValidator.validateCode())
                throw new SQLException("No se ha encontrado el tipo.");
            valid = true;
        }
        catch(SQLException sqlexception)
        {
            BaseFrame.printError(codeValidator.form, sqlexception);
        }
        return valid;
    }

    final CodeNameHeader form;
    final CodeValidator codeValidator;
}
