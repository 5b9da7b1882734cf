/*
 * Dialog for changing the movement level. It shows the current level from AccountingParams
 * read-only and checks the new one with MovementLevelValidator. On accept it closes if the level
 * is unchanged. Otherwise, after the user confirms discarding, it starts MovementLevelUpdater.
 */
package app.ui;

import java.awt.Component;

import javax.swing.border.EmptyBorder;

class MovementLevelContent extends DbActionDialog {
    private IntegerField currentLevel = new IntegerField(2);
    IntegerField newLevel = new IntegerField(2);

    final MovementLevelDialog owner;

    MovementLevelContent(MovementLevelDialog dialog,AccountingParams model) {
        super(dialog);
        owner = dialog;
        setFrameIcon(Icons.configureIcon);
        currentLevel.setEnabled(false);
        currentLevel.set((Object)Integer.valueOf(model.getMovementLevel()));
        showResultFor(newLevel,new MovementLevelValidator(this,this,dialog));
        final GridFormPanel panel = new GridFormPanel();
        panel.setBorder( new EmptyBorder(5,5,5,5) );
        panel.addLabeledField("Nivel de movimiento actual:",currentLevel);
        panel.addText("  Nuevo:");
        panel.addComponent(newLevel);
        panel.nextRow();
        panel.addVerticalSpace(2);
        panel.addTextSpanned("Pulse",2);
        panel.addIcon(Icons.acceptIcon);
        panel.addText("para cambiar el nivel de movimiento.");
        getContentPane().add(panel);
     }

    @Override
    public void load() {
        // The two levels are compared as ints. An equal level closes the dialog without any
        // database work.
        final int nivel = currentLevel.getValue();
        final int newNivel = newLevel.getValue();
        if ( nivel==newNivel )
            requestClose();

        else if ( ConfigForm.confirmDiscard((Component)this) ) {
            // No reference to the updater is kept. It receives the owning dialog and the new
            // level.
            new MovementLevelUpdater(owner,newNivel);
        }
    }
}
