/*
 * Grid reload task that recomputes the breakdown panel's remainder whenever it runs.
 */
package app.ui;

class BreakdownRecalcTask extends BackgroundTask {
    final BaseBreakdownPanel owner;

    BreakdownRecalcTask(BaseBreakdownPanel owner, BaseFrame f) {
        super(f);
        this.owner = owner;
    }

    @Override
    public void perform() {
        owner.updateRemainder();
    }
}
