/*
 * Resizable frame that hosts the company report format forms, keeping the report name for their
 * titles, and converts a stored one-character font size code into a FontStyles value.
 */
package app.ui;

@SuppressWarnings("serial")
public class ReportFormatsWindow extends FormWindow implements AppConstants {

    final String reportName;

    public ReportFormatsWindow(Application app, String reportName) {
        super(app);

        this.reportName = reportName;
        setResizable(true);
        setFrameIcon(Icons.configureIcon);
    }

    /**
     * Codes "0" to "3" give the VAR_9 styles and "4" to "7" the VAR_7 styles; any other first
     * character throws AssertionError. The length check applies only with assertions enabled, and
     * a null code throws NullPointerException.
     */
    public static FontStyles sizeFromCode(final String code) {
        assert code.length() == 1;
        final char ch = code.charAt(0);
        switch (ch) {
            case '0':
                return FontStyles.VAR_9;
            case '1':
                return FontStyles.VAR_9_SCALED_86;
            case '2':
                return FontStyles.VAR_9_SCALED_80;
            case '3':
                return FontStyles.VAR_9_SCALED_75;
            case '4':
                return FontStyles.VAR_7;
            case '5':
                return FontStyles.VAR_7_SCALED_80;
            case '6':
                return FontStyles.VAR_7_SCALED_70;
            case '7':
                return FontStyles.VAR_7_SCALED_60;
            default:
                throw new AssertionError();
        }
    }
}
