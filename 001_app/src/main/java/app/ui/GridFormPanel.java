package app.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

/**
 * Panel que facilita la distribuci?n de botones y etiquetas utilizados en
 * ventanas.
 */
public class GridFormPanel extends JPanel {

    /** Ajustar a la izquierda los componentes de una fila. */
    public static final Alignment alignLeft = Alignment.LEFT;

    /** Ajustar a la derecha los componentes de una fila. */
    public static final Alignment alignRight = Alignment.RIGHT;

    /** Centrar los componentes de una fila. */
    public static final Alignment alignCenter = Alignment.CENTER;

    /** Rellenar los componentes de una fila. */
    public static final Alignment alignFill = Alignment.FILL;

    /** Rellenar los componentes de una fila en sentido horizontal. */
    public static final Alignment alignFillX = Alignment.FILLX;

    /** Anclar el panel en todas las columnas en la parte superior de la ventana. */
    public static final Direction anchorNorth = Direction.NORTH;

    /** Anclar el panel en todas las columnas en la parte inferior de la ventana. */
    public static final Direction anchorSouth = Direction.SOUTH;

    /** Anclar el panel al lado izquierdo. */
    public static final Direction anchorWest = Direction.WEST;

    /** Anclar el panel al lado derecho. */
    public static final Direction anchorEast = Direction.EAST;

    /** Anclar el panel al ?ngulo superior izquierdo. */
    public static final Direction anchorNorthWest = Direction.NORTHWEST;

    /** Anclar el panel al ?ngulo inferior izquierdo. */
    public static final Direction anchorSouthWest = Direction.SOUTHWEST;

    /** Anclar el panel al ?ngulo superior derecho. */
    public static final Direction anchorNorthEast = Direction.NORTHEAST;

    /** Anclar el panel al ?ngulo inferior derecho. */
    public static final Direction anchorSouthEast = Direction.SOUTHEAST;

    /** Espacio horizontal entre componentes, o cero. */
    private int hgap = 0;

    /** Espacio vertical entre componentes, o cero. */
    private int vgap = 0;

    /** Siguiente columna a ser rellenada. */
    private int column = 1;

    /** Siguiente fila a ser rellenada. */
    private int row = 1;

    /** N?mero de columnas. */
    private int columnCount = 1;

    /** Grilla de celdas, anclada seg?n la direcci?n indicada. */
    private JPanel grid = new JPanel(new GridBagLayout());

    /** ?ltimo panel agregado con componentes. */
    private JPanel cell;

    /** Separar etiquetas a la izquierda. */
    private static final Border
            leftPadBorder = new EmptyBorder(0, 4, 0, 0);

    /** Separar etiquetas a la derecha. */
    private static final Border
            rightPadBorder = new EmptyBorder(0, 0, 0, 4);

    /** Separar etiquetas a ambos lados. */
    private static final Border
            sidePadBorder = new EmptyBorder(0, 4, 0, 4);

    /**
     * Crear panel de formulario.
     */
    public GridFormPanel(Direction anchor) {
        // The grid sits inside this BorderLayout at the side named by anchor, so it keeps its
        // preferred size on the free axis. A null anchor fails with a NullPointerException in the
        // switch before default is reached.
        super(new BorderLayout());
        // The grid copies the background but stays non-opaque, so this panel's painting shows
        // through. The nested corner panels below do the same.
        grid.setBackground(getBackground());
        grid.setOpaque(false);
        switch (anchor) {
            case CENTER:
                add(grid, BorderLayout.CENTER);
                break;
            case NORTH:
                add(grid, BorderLayout.NORTH);
                break;
            case SOUTH:
                add(grid, BorderLayout.SOUTH);
                break;
            case WEST:
                add(grid, BorderLayout.WEST);
                break;
            case EAST:
                add(grid, BorderLayout.EAST);
                break;
            // Corner anchors need a second BorderLayout. The inner one pins the grid to the top or
            // bottom, and the outer one pins it to the left or right.
            case NORTHWEST: {
                JPanel nwPanel = new JPanel(new BorderLayout());
                nwPanel.setBackground(getBackground());
                nwPanel.setOpaque(false);
                nwPanel.add(grid, BorderLayout.NORTH);
                add(nwPanel, BorderLayout.WEST);
                break;
            }
            case SOUTHWEST: {
                JPanel swPanel = new JPanel(new BorderLayout());
                swPanel.setBackground(getBackground());
                swPanel.setOpaque(false);
                swPanel.add(grid, BorderLayout.SOUTH);
                add(swPanel, BorderLayout.WEST);
                break;
            }
            case NORTHEAST: {
                JPanel younPanel = new JPanel(new BorderLayout());
                younPanel.setBackground(getBackground());
                younPanel.setOpaque(false);
                younPanel.add(grid, BorderLayout.NORTH);
                add(younPanel, BorderLayout.EAST);
                break;
            }
            case SOUTHEAST: {
                JPanel syouPanel = new JPanel(new BorderLayout());
                syouPanel.setBackground(getBackground());
                syouPanel.setOpaque(false);
                syouPanel.add(grid, BorderLayout.SOUTH);
                add(syouPanel, BorderLayout.EAST);
                break;
            }
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Crear panel de formulario anclado a la parte superior izquierda de la
     * ventana.
     */
    public GridFormPanel() {
        this(anchorNorthWest);
    }

    /**
     * Modificar espaciado entre componentes.
     */
    public void setGaps(int hgap, int vgap) {
        this.hgap = hgap;
        this.vgap = vgap;
    }

    /**
     * Agregar un componente o etiqueta a la ?ltima celda agregada.
     */
    public void addComponent(JComponent component) {
        // Distanciar componentes.
        if (hgap == 0) {
            // Requires an earlier addAligned call, since cell starts null and is only set there.
            int num = cell.getComponentCount();
            // The first component of a cell gets no padding. With hgap at zero, 4 pixels are added
            // only next to a JLabel or JCheckBox: on the left of a new one, or on the right of the
            // previous one. Two other components stay flush.
            if (num > 0) {
                Border pad = null;
                JComponent left = null;
                if (component instanceof JLabel || component instanceof JCheckBox) {
                    pad = leftPadBorder;
                    left = component;
                } else if (cell.getComponent(num - 1) instanceof JLabel
                        || cell.getComponent(num - 1) instanceof JCheckBox) {
                    pad = rightPadBorder;
                    left = (JComponent) cell.getComponent(num - 1);
                }
                if (left != null) {
                    Border border = left.getBorder();
                    // Any existing border is kept inside the padding.
                    if (border == null)
                        left.setBorder(pad);
                    else
                        left.setBorder(new CompoundBorder(pad, border));
                }
            }
        } else {
            // With a nonzero hgap every component gets hgap pixels on its left, the first one
            // included. This comes on top of any FlowLayout gap of the cell.
            EmptyBorder border = new EmptyBorder(0, hgap, 0, 0);
            component.setBorder(new CompoundBorder(border, component.getBorder()));
        }

        // Goes into the cell of the last addAligned call, even after nextRow, which changes only
        // row and column.
        cell.add(component);
    }

    /**
     * Agregar texto alineado a la izquierda.
     */
    public void addText(String text) {
        addComponent(new JLabel(text));
    }

    /**
     * Agregar icono alineado a la izquierda.
     */
    public void addIcon(Icon icon) {
        addComponent(new JLabel(icon));
    }

    /**
     * Agregar componente que abarque varias columnas. Para ingresar
     * componentes individuales en celdas, subsiguientes llamadas a
     * addComponent() tendr?n efecto en este componente. Para finalizar, usar
     * nextRow().
     *
     * @param span Abarcar varias columnas.
     */
    public void addAligned(JComponent comp, int span, Alignment align) {
        // Consideraci?n cosm?tica.
        if ((hgap == 0
                && align == alignRight
                && comp instanceof JLabel
                && ((JLabel) comp).getText().endsWith(":"))
                || (comp instanceof JCheckBox
                && ((JCheckBox) comp).getText().endsWith(":"))) {
            // && binds tighter than ||, so a JCheckBox whose text ends in ':' is padded for any
            // hgap and alignment. A JLabel is padded only when hgap is zero and it is
            // right-aligned. In the first column only the right side gets 4 pixels; later columns
            // get 4 on both sides.
            Border pad = column == 1 ? rightPadBorder : sidePadBorder;
            Border matte = comp.getBorder();
            if (matte == null)
                comp.setBorder(pad);
            else {
                // The old border is replaced. Only its top and bottom insets survive as empty
                // space; its left and right insets and its painting are dropped.
                Insets iset = comp.getBorder().getBorderInsets(comp);
                comp.setBorder(new CompoundBorder(pad, new EmptyBorder(iset.top, 0, iset.bottom, 0)));
            }
        }


        // One constraints object serves both the component inside a fill cell and the cell in the
        // grid. GridBagLayout.setConstraints stores a copy, so the fields rewritten below do not
        // touch the component's constraints.
        GridBagConstraints c = new GridBagConstraints();

        // Crear panel para el componente.
        if (align == alignFill || align == alignFillX) {
            // FILL and FILLX use a one-slot GridBagLayout with weightx 1 so the component
            // stretches to the cell width. FILL also stretches vertically; FILLX instead adds vgap
            // above and below.
            GridBagLayout layout = new GridBagLayout();
            cell = new JPanel(layout);
            cell.setBackground(getBackground());
            cell.setOpaque(false);
            c.gridx = 0;
            c.gridy = 0;
            c.gridwidth = 1;
            c.gridheight = 1;
            c.weightx = 1.0;
            if (align == alignFill) {
                c.fill = GridBagConstraints.BOTH;
                c.weighty = 1.0;
            } else {
                cell.setBorder(new EmptyBorder(vgap, 0, vgap, 0));
                c.fill = GridBagConstraints.HORIZONTAL;
                c.weighty = 0;
            }
            c.anchor = GridBagConstraints.NORTHWEST;
            // Constraints are registered here; the component itself is added at the end of the
            // method.
            layout.setConstraints(comp, c);
        } else {
            // FILL and FILLX were handled above, so only LEFT, RIGHT and CENTER reach this switch.
            // They become a FlowLayout cell using hgap and vgap as its gaps.
            int align2;
            switch (align) {
                case LEFT:
                    align2 = FlowLayout.LEFT;
                    break;
                case RIGHT:
                    align2 = FlowLayout.RIGHT;
                    break;
                case CENTER:
                    align2 = FlowLayout.CENTER;
                    break;
                default:
                    throw new AssertionError();
            }
            cell = new JPanel(new FlowLayout(align2, hgap, vgap));
            cell.setBackground(getBackground());
            cell.setOpaque(false);

            c.fill = GridBagConstraints.NONE;
        }

        // Agregar panel a la grilla.
        c.gridx = column;
        // Columns and rows start at 1. span goes straight into gridwidth, so 0 means
        // GridBagConstraints.REMAINDER and -1 means RELATIVE.
        c.gridy = row;
        c.gridwidth = span;
        c.gridheight = 1;
        // fill is not reset here. FILL and FILLX cells keep BOTH or HORIZONTAL and stretch across
        // their span; flow cells keep NONE and are placed by anchor. Zero weights mean extra room
        // goes to no column or row.
        c.weightx = 0.0;
        c.weighty = 0;
        // anchor only matters when the cell is smaller than its grid area.
        switch (align) {
            case LEFT:
                c.anchor = GridBagConstraints.WEST;
                break;
            case RIGHT:
                c.anchor = GridBagConstraints.EAST;
                break;
            case CENTER:
            case FILL:
            case FILLX:
                c.anchor = GridBagConstraints.CENTER;
                break;
            default:
                throw new AssertionError();
        }
        ((GridBagLayout) grid.getLayout()).setConstraints(cell, c);
        grid.add(cell);

        // Actualizar columna.
        column += span;
        // Example: at column 3 with span 2, the next cell starts at column 5, and columnCount
        // becomes at least 5, one past the last used column.
        if (columnCount < column)
            columnCount = column;

        // El componente puede ser null simplemente para agregar espacio en blanco.
        if (comp != null) {
            // A null comp still leaves an empty cell in the grid, which is how addSpace reserves
            // columns.
            cell.add(comp);
        }
    }

    /**
     * Igual que addAligned() pero con una alineaci?n de alignLeft.
     */
    public void addSpanned(JComponent comp, int span) {
        addAligned(comp, span, alignLeft);
    }

    /**
     * Igual que addSpanned(), pero una sola columna.
     */
    public void addNext(JComponent comp) {
        addSpanned(comp, 1);
    }

    /**
     * Igual que addAligned(), pero este es un componente String.
     */
    public void addTextAligned(String text, int span, Alignment align) {
        addAligned(new JLabel(text), span, align);
    }

    /**
     * Igual que addSpanned(), pero este es un componente String.
     */
    public void addTextSpanned(String text, int span) {
        addSpanned(new JLabel(text), span);
    }

    /**
     * Igual que addTextAligned(), pero una sola columna.
     */
    public void addTextAt(String text, Alignment align) {
        addTextAligned(text, 1, align);
    }

    /**
     * Igual que addNext(), pero este es un componente String.
     */
    public void addTextNext(String text) {
        addTextSpanned(text, 1);
    }

    /**
     * Dejar celda de este campo en blanco.
     */
    public void addEmpty() {
        addNext(new JLabel());
    }

    /**
     * Igual que addNext(), pero este es un componente ?cono.
     */
    public void addIconNext(Icon icon) {
        addNext(new JLabel(icon));
    }

    /**
     * Agregar espacio adicional. Puede abarcar varias columnas.
     */
    public void addSpace(int span) {
        addSpanned(null, span);
    }

    /**
     * Avanzar a la siguiente fila en el formulario.
     */
    public void nextRow() {
        // Only the counters move. addComponent keeps targeting the last cell added.
        column = 1;
        ++row;
    }

    /**
     * Agregar un texto como etiqueta (alineada a la derecha para fines
     * cosm?ticos) y un componente como valor.
     */
    public void addLabeledField(String text, JComponent comp) {
        // Right alignment plus a trailing ':' triggers the label padding in addAligned when hgap
        // is zero.
        addTextAligned(text, 1, alignRight);
        addNext(comp);
    }

    /**
     * Igual que addLabeledField(), pero se avanza a la siguiente fila.
     */
    public void addLabeledRow(String text, JComponent comp) {
        addLabeledField(text, comp);
        nextRow();
    }

    /**
     * Agregar un texto como etiqueta (alineada a la derecha) y un componente
     * como valor que abarque varias columnas. Avanzar a la siguiente fila.
     */
    public void addLabeledFieldSpanned(String text, JComponent comp, int span) {
        addTextAligned(text, 1, alignRight);
        addSpanned(comp, span);
        nextRow();
    }

    /**
     * Igual que addLabeledRow, pero con dos componentes de valor.
     */
    public void addLabeledPair(String text, JComponent valueLeft, JComponent valueRight) {
        addLabeledRow(text, valueLeft);
        // valueRight joins valueLeft's cell even though the row has already advanced.
        addComponent(valueRight);
    }

    /**
     * Igual que addLabeledRow(), pero con un texto como valor.
     */
    public void addLabeledText(String text, JComponent valueLeft, String valueRight) {
        addLabeledRow(text, valueLeft);
        // The text lands in valueLeft's cell, as in addLabeledPair.
        addText(valueRight);
    }

    /**
     * Igual que addLabeledRow(), pero con un icono como valor.
     */
    public void addLabeledIcon(String text, JComponent valueLeft, Icon valueRight) {
        addLabeledRow(text, valueLeft);
        addIcon(valueRight);
    }

    /**
     * Igual que addTextNext(), pero se avanza a la siguiente fila.
     */
    public void addTextRow(String text) {
        addTextNext(text);
        nextRow();
    }

    /**
     * Igual que addNext(), pero se avanza a la siguiente fila.
     */
    public void addComponentRow(JComponent comp) {
        addNext(comp);
        nextRow();
    }

    /**
     * Agregar espacio vertical de la altura indicada en una fila propia.
     */
    public void addVerticalSpace(int height) {
        // Starts a fresh row only if the current row already has cells. The spacer then takes one
        // column and the row advances again.
        if (column > 1)
            nextRow();
        addComponentRow(new Spacer(this, height));
    }

    /**
     * Agregar componente con borde.
     *
     * @param left  0, 1 o 2; elige el color de la l?nea derecha.
     * @param right 0, 1 o 2; elige el color de la l?nea inferior.
     */
    public void decorateBorder(JComponent comp, int span, int left, int right) {
        // left and right each pick a line: 0 means none, 1 lightGrey, 2 borderGrey. left colours
        // the right edge and right colours the bottom edge.
        if (left < 0 || left > 2 || right < 0 || right > 2)
            throw new IllegalArgumentException();
        int top = 0;
        int bottom = 0;
        int leftPad = 0;
        int rightPad = 0;
        // Only EmptyBorder insets carry over into the new border; any other border is discarded.
        Border b = comp.getBorder();
        if (b instanceof EmptyBorder) {
            Insets iset = ((EmptyBorder) b).getBorderInsets();
            top = iset.top;
            leftPad = iset.left;
            bottom = iset.bottom;
            rightPad = iset.right;
        }

        // Aplicar borde apropiado.
        if (left == 0 && right == 0) {
            // With no lines, the old insets are ignored and a fixed 1, 2, 1, 2 pad is set.
            comp.setBorder(new EmptyBorder(1, 2, 1, 2));
        } else if (left == 0) {
            Color c = right == 1 ? UiHelper.lightGrey : UiHelper.borderGrey;
            comp.setBorder(new CompoundBorder(
                    new MatteBorder(0, 0, 1, 0, c),
                    new EmptyBorder(top + 1, leftPad + 2, bottom, rightPad + 2)));
        } else if (right == 0) {
            // Example: an EmptyBorder(3, 3, 3, 3) with left 2 and right 0 becomes a borderGrey
            // right line over EmptyBorder(4, 5, 4, 4).
            Color c = left == 1 ? UiHelper.lightGrey : UiHelper.borderGrey;
            comp.setBorder(new CompoundBorder(
                    new MatteBorder(0, 0, 0, 1, c),
                    new EmptyBorder(top + 1, leftPad + 2, bottom + 1, rightPad + 1)));
        } else {
            Color cLeft = left == 1 ? UiHelper.lightGrey : UiHelper.borderGrey;
            Color cRight = right == 1 ? UiHelper.lightGrey : UiHelper.borderGrey;
            if (left == right) {
                // With the same colour, one MatteBorder draws both the bottom and the right line.
                comp.setBorder(new CompoundBorder(
                        new MatteBorder(0, 0, 1, 1, cLeft),
                        new EmptyBorder(top + 1, leftPad + 2, bottom, rightPad + 1)));
            } else {
                // Different colours need two nested mattes. The outer right line runs the full
                // height, and the inner bottom line stops one pixel short of it.
                comp.setBorder(new CompoundBorder(
                        new CompoundBorder(
                                new MatteBorder(0, 0, 0, 1, cLeft),
                                new MatteBorder(0, 0, 1, 0, cRight)),
                        new EmptyBorder(top + 1, leftPad + 2, bottom, rightPad + 1)));
            }
        }

        // FILL stretches the cell both ways so the lines reach the edges of its grid area.
        addAligned(comp, span, alignFill);
    }

    /**
     * Igual que decorateBorder(), pero ?nicamente para una columna.
     */
    public void decorateBorderSpanned(JComponent comp, int left, int right) {
        decorateBorder(comp, 1, left, right);
    }

    /**
     * Igual que decorateBorder(), pero con un texto centrado.
     */
    public void addDecoratedText(String text, int span, int left, int right) {
        // The text is centred within the stretched label.
        decorateBorder(new JLabel(text, SwingConstants.CENTER), span, left, right);
    }

    /**
     * Igual que addDecoratedText(), pero ?nicamente para una columna.
     */
    public void addDecoratedTextSpanned(String text, int left, int right) {
        addDecoratedText(text, 1, left, right);
    }

    /**
     * Aplicar borde de un solo pixel.
     */
    public void applyPanelBorder() {
        // Replaces any existing border with 2 pixels of margin, then a 1 pixel borderGrey line on
        // the top and left edges only.
        setBorder(new CompoundBorder(
                new EmptyBorder(2, 2, 2, 2),
                new MatteBorder(1, 1, 0, 0, UiHelper.borderGrey)));
    }

}
