package app.ui;

import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * Una barra de botones que muestra todos sus botones con el mismo ancho.
 * <p>Los botones quedan separados por espacios que se reparten el ancho sobrante.
 * Las flechas izquierda y derecha mueven el foco entre los botones habilitados.
 */
public abstract class ButtonBar extends JPanel {
    /**
     * Indexed by position, so each IndexedButton.index matches its slot.
     */
    IndexedButton[] buttons;

    /**
     * Genera una nueva barra con los botones etiquetados según especificadas el vector 'labels'.
     */
    public ButtonBar(String... labels) {
        buttons = new IndexedButton[labels.length];
        GridBagLayout gbag = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        setLayout(gbag);
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.weighty = 0;
        // This is the widest label in the button font. Every button is padded to this width.
        int maxWidth = 0;
        FontMetrics fontMetrics = getFontMetrics(UIManager.getFont("Button.font"));
        for (int index = 0; index < labels.length; index++) {
            int width = fontMetrics.stringWidth(labels[index]);
            if (maxWidth < width) {
                maxWidth = width;
            }
        }
        for (int index = 0; index < labels.length; index++) {
            // Buttons sit in odd columns 2i + 1, with weighted spacers in the even columns between
            // them. Spare width goes to the gaps and the outer buttons touch the edges. A single
            // button gets a spacer on each side and is centered.
            if (index > 0 || labels.length == 1) {
                gbc.gridx = 2 * index;
                gbc.fill = GridBagConstraints.HORIZONTAL;
                gbc.weightx = 1.0;
                SpacerComponent spacer = new SpacerComponent();
                gbag.setConstraints(spacer, gbc);
                add(spacer);
            }
            gbc.gridx = 2 * index + 1;
            gbc.fill = GridBagConstraints.NONE;
            gbc.weightx = 0;
            buttons[index] = new IndexedButton(labels[index], index);
            gbag.setConstraints(buttons[index], gbc);
            add(buttons[index]);
            Insets margin = buttons[index].getMargin();
            // Each side is padded by 10 plus half the width difference. For example, widest 60 px
            // and this label 40 px gives 20 px per side. Odd differences lose a pixel to integer
            // division.
            margin.left = 10 + (maxWidth - fontMetrics.stringWidth(labels[index])) / 2;
            margin.right = margin.left;
            buttons[index].setMargin(new Insets(margin.top, margin.left, margin.bottom, margin.right));
            buttons[index].addActionListener(new ButtonClickListener(this));
            buttons[index].addKeyListener(new ArrowKeyNavigator(this));
        }
        // This is the right-hand spacer at column 2 for the single-button case.
        if (labels.length == 1) {
            gbc.gridx = 2;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.weightx = 1.0;
            SpacerComponent spacer = new SpacerComponent();
            gbag.setConstraints(spacer, gbc);
            add(spacer);
        }
    }

    /**
     * Devuelve el botón con el número de etiqueta especificado.
     *
     * @param   index   Índice
     * @return  Botón
     */
    public DebouncedButton getButton(int index) {
        // An index outside the labels throws ArrayIndexOutOfBoundsException.
        return buttons[index];
    }

    /**
     * Las clases derivadas sobrecargan este método para recibir los eventos de pulsación.
     *
     * @param   index   Índice usado como identificador del botón pulsado, comenzando desde cero.
     */
    public abstract void onButtonPressed(int index);
}
