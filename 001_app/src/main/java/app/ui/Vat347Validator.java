/*
 * Checks the 347 form's sequence fields before export. A sequence is always required. For a
 * non-new declaration, the previous sequence is also required, and the sequence must be at least 2
 * and greater than the previous sequence.
 */
package app.ui;

import java.sql.SQLException;

class Vat347Validator extends BackgroundTask
{
    final Vat347Model model;
    final Vat347Panel panel;

    Vat347Validator(Vat347Panel panel, MessageHandler handler, Vat347Model model)
    {
        super(handler);
        this.panel = panel;
        this.model = model;
    }

    @Override
    public void perform() throws SQLException
    {
        // Null is the "Nueva" option; a new declaration needs only a sequence, which the panel
        // sets to 1 and DeclarationTypeListener347 resets to 1.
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
