/*
 * Declares a runner that takes Runnable tasks and reports whether it is active or closed.
 */
package lib.util;

public interface
TaskRunner
{
public void execute(Runnable task);
public boolean isActive();
public boolean isClosed();
}
