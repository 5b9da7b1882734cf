/*
 * Previous icon with vertical on and no mirroring, so its triangle points up.
 */
package app.ui;

class PreviousVerticalIcon extends PreviousIcon {

    PreviousVerticalIcon() {
        super(true, true);
    }

}
