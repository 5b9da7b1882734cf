package app.ui;

/**
 * Runs the report of key on the records given, from the event thread.
 */
class OpenDocumentTask implements Runnable
{
    final Application owner;
    final String key;
    final Row keys;

    OpenDocumentTask(Application owner, String key, Row keys)
    {
        this.owner = owner;
        this.key = key;
        this.keys = keys;
    }

    @Override
    public void run()
    {
        owner.runReport(key, keys);
    }
}
