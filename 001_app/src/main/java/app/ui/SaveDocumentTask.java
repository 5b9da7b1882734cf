package app.ui;

/**
 * Runs the process of key on the records given, from the event thread.
 */
class SaveDocumentTask implements Runnable
{
    final Application owner;
    final String key;
    final Row keys;

    SaveDocumentTask(Application owner, String key, Row keys)
    {
        this.owner = owner;
        this.key = key;
        this.keys = keys;
    }

    @Override
    public void run()
    {
        owner.runProcess(key, keys);
    }
}
