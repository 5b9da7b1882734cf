/*
 * Checks the 340 form before export. A quarter or a month must be chosen, and a sequence must be
 * present. For a non-new declaration, the previous sequence is also required, the sequence must be
 * at least 2, and it must be greater than the previous sequence.
 */
package app.ui;

import java.sql.SQLException;

class Vat340Validator extends BackgroundTask
{
    final Vat340Model model;
    final Vat340Panel panel;

    Vat340Validator(Vat340Panel panel, MessageHandler handler, Vat340Model model)
    {
        super(handler);
        this.panel = panel;
        this.model = model;
    }

    @Override
    public void perform() throws SQLException
    {
        if (panel.model.quarter.get() == null && panel.model.month.get() == null)
            throw new MissingFieldException("Trimestre o Mes");

        boolean newDeclaration = (panel.model.declarationType.get() == null);

        Integer sequence = (Integer) panel.model.sequence.get();
        Integer previousSequence = (Integer) panel.model.previousSequence.get();

        if (sequence == null)
        {
            throw new MissingFieldException("Secuencia");
        }
        else if (!newDeclaration)
        {
            if (previousSequence == null)
            {
                throw new MissingFieldException("Anterior");
            }
            else if (sequence < 2)
            {
                throw new SQLException("El número de secuencia debe ser mayor que 1.");
            }
            else if (previousSequence >= sequence)
            {
                throw new SQLException("El número de secuencia debe ser posterior al anterior.");
            }
        }
    }
}
