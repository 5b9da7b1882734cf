package app.ui;

import java.sql.SQLException;

class CodeValidator
{

    /**
     * Record holders "CODIGO" and "NOMBRE" must both be CodeTextFields, or the casts fail.
     */
    CodeValidator(CodeNameHeader codenameheader, Row record)
    {
        form = codenameheader;
        this.record = record;
        CodeTextField codetextfield = (CodeTextField)record.holderOf("CODIGO");
        codetextfield.setUppercase(true);
        // Codes are uppercased and checked by lookup; the name field is read-only.
        codetextfield.addValidator(new CodeLookupRule(this, codenameheader));
        ((CodeTextField)record.holderOf("NOMBRE")).setEnabled(false);
    }

    final boolean validateCode()
        throws SQLException
    {
        // Only a failed lookup returns false; with no table or a null code, the name is cleared
        // but the code passes.
        boolean flag = true;
        if(form.owner.value != null && !record.isNullByName("CODIGO"))
        {
            // SQLExceptions from the lookup propagate to the caller.
            if(!FormHelper.loadRecord(form.getConnection(), form.owner.value, "CODIGO", record))
            {
                record.setValueByName("NOMBRE", (Object)null);
                flag = false;
            }
        } else
        {
            record.setValueByName("NOMBRE", (Object)null);
        }
        return flag;
    }

    private Row record;
    final CodeNameHeader form;
}
