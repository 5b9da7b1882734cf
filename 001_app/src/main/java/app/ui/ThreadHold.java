/*
 * Per-thread record for KeyedLockManager counting key locks held and whether any is exclusive.
 */
package app.ui;

class ThreadHold {

    boolean exclusive;
    int holdCount = 1;

    ThreadHold(boolean exclusive) {
        this.exclusive = exclusive;
    }

}
