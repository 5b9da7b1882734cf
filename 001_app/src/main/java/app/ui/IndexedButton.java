/*
 * A button that remembers its zero-based position within its ButtonBar.
 */
package app.ui;

class IndexedButton extends DebouncedButton {
    int index;

    IndexedButton(String label, int index) {
        super(label, true);
        this.index = index;
    }
}
