package app.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;

/**
 * Implementa una acción que pulsa el botón que la ha originado.
 */
@SuppressWarnings({"InnerClassTooDeeplyNested"})
public final class ButtonClickAction extends AbstractAction {
    // The action holds no state, so one instance is shared by every button's action map.
    private static final Action instance = new ButtonClickAction();
 
    private ButtonClickAction() {
    }
     
    // The source must be a JButton. The key bindings put this action in the button's own action
    // map, so the button is the source.
    public void actionPerformed(ActionEvent event) {
        ((JButton)event.getSource()).doClick();
    }

    /**
     * Devuelve la instancia compartida de la acción.
     */
    public static Action getInstance() {
        return instance;
    }
}
