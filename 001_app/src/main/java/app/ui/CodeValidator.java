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
        boolean valid = true;
        if(form.owner.value != null && !record.isNullByName("CODIGO"))
        {
            // The grid holds the code as text and CODIGO is INTEGER: the lookup binds it as a
            // number (a code that is not one is not found) and hands the name back.
            Row key = new Row(record);
            String code = key.getValueByName("CODIGO").toString().trim();
            key.setValueByName("CODIGO", code.matches("\\d{1,9}") ? Integer.valueOf(code) : null);
            // SQLExceptions from the lookup propagate to the caller.
            if(!FormHelper.loadRecord(form.getConnection(), form.owner.value, "CODIGO", key))
            {
                record.setValueByName("NOMBRE", (Object)null);
                valid = false;
            } else
                record.setValueByName("NOMBRE", key.getValueByName("NOMBRE"));
        } else
        {
            record.setValueByName("NOMBRE", (Object)null);
        }
        return valid;
    }

    private Row record;
    final CodeNameHeader form;
}
