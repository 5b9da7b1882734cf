package app.ui;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Loads the stored window bounds from the preferences into storedBounds and gives the main
 * window its stored bounds.
 */
class WindowStateRestorer implements Runnable
{
    final Application owner;

    WindowStateRestorer(Application owner)
    {
        this.owner = owner;
    }

    @Override
    public void run()
    {
        try
        {
            Preferences prefs = owner.getPreferences();
            String[] keys = prefs.keys();
            for (int i = 0; i < keys.length; i++)
            {
                owner.storedBounds.put(keys[i], Long.valueOf(prefs.getLong(keys[i], 0L)));
            }
        }
        catch (BackingStoreException ex)
        {
            // Without stored values the windows keep their own bounds.
            return;
        }

        Long boundsObject = (Long) owner.storedBounds.get("FrameApp");
        if (boundsObject != null)
        {
            long bounds = boundsObject.longValue();
            if (owner.decodeWidth(bounds) > 0 && owner.decodeHeight(bounds) > 0)
            {
                owner.setBounds(owner.decodeX(bounds), owner.decodeY(bounds),
                        owner.decodeWidth(bounds), owner.decodeHeight(bounds));
            }
        }
    }
}
