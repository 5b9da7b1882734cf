package app.ui;

/**
 * FieldKeyHandler reads items and key on Enter. The constructor leaves items null.
 */
class RowSpec extends FieldSpec {
    /**
     * <code>key</code> field name.
     */
    String key;

    /**
     * <code>label</code> value.
     */
    String label;

    /**
     * List of columns.
     */
    String[] items;

    /**
     * Modified flag.
     */
    boolean modified;

    /**
     * Constructor.
     */
    public RowSpec(String key, String heading, int width, int row, int type,
            String label)
    {
        super(heading, width, row, type);

        this.key = key;
        this.label = label;
    }
}
