/*
 * Arrow icon drawn by the forward arrow's code with its pointsRight flag set to false.
 */
package app.ui;

class BackIcon extends ForwardIcon {

    BackIcon() {
        super(false);
    }

}
