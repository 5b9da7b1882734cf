package app.ui;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * Handles the com.apple.eawt.ApplicationListener calls (about, preferences, quit) for the
 * application; every other call of the listener is ignored.
 */
class MacApplicationHandler implements InvocationHandler
{
    final Application owner;

    MacApplicationHandler(Application owner)
    {
        this.owner = owner;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
        return handle(method.getName(), args);
    }

    private Object handle(String name, Object[] args) throws Throwable
    {
        if ("handleAbout".equals(name))
        {
            owner.showAbout();
            setHandled(args, true);
        }
        else if ("handlePreferences".equals(name))
        {
            new PreferencesDialog(owner).showCentered();
            setHandled(args, true);
        }
        else if ("handleQuit".equals(name))
        {
            // The quit goes on only when every window agrees to close.
            boolean accepted = owner.canClose();
            setHandled(args, accepted);
            if (accepted) owner.forceClose();
        }
        return null;
    }

    private void setHandled(Object[] args, boolean handled) throws Throwable
    {
        if (args == null || args.length == 0 || args[0] == null) return;
        Method m = args[0].getClass().getMethod("setHandled", boolean.class);
        m.invoke(args[0], handled);
    }
}
