/*
 * An empty FormWindow subclass, used as the owner type for CurrencyEditor.
 */
package app.ui;

@SuppressWarnings("serial")
public class CurrencyFrame extends FormWindow implements AppConstants {
    
    public CurrencyFrame(Application app) {
        super(app);
    }
}
