/*
 * Label that records in lastUpdate the time of each text change, except texts starting with
 * "Cancelando...". DbAction.showCancelAfterDelay measures the time since the last real progress
 * from that value.
 */
package app.ui;

class StatusLabel extends SafeLabel
{
    long lastUpdate;
    final DbAction action;

    StatusLabel(DbAction action)
    {
        this.action= action;
        setFont(UiHelper.boldFont);
    }//constructor


    @Override
    public void setText(String text)
    {
        super.setText(text);
        if(text == null ||
            !text.startsWith("Cancelando..."))
        {
            this.lastUpdate= System.currentTimeMillis();
        }
    }//setText()
}//class
