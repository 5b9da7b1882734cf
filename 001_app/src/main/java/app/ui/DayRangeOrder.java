/*
 * Background task that sorts the owner's two fixed payment days so the first is the lower one, and
 * clears the second when it is empty of meaning.
 */
package app.ui;

class DayRangeOrder extends BackgroundTask
{
  final VatRegisterForm owner;
  
  DayRangeOrder(VatRegisterForm form, MessageHandler context)
  {
    super(context);
    owner = form;
  }

  // Keeps the first day before the second one and drops a repeated second day
  @Override
  public void perform()
  {
    Integer startDay = owner.fixedDay1.getValue();
    Integer endDay = owner.fixedDay2.getValue();
    if (endDay != null)
    {
      if (startDay == null)
      {
        // With only the second day given, it moves to the first; for example empty and 15 become
        // 15 and empty.
        owner.fixedDay1.set(endDay);
        owner.fixedDay2.set(null);
      }
      else if (startDay.intValue() == endDay.intValue())
      {
        owner.fixedDay2.set(null);
      }
      else if (startDay.intValue() > endDay.intValue())
      {
        // Swaps a reversed pair; for example 20 and 5 become 5 and 20.
        owner.fixedDay1.setValue(endDay);
        owner.fixedDay2.setValue(startDay);
      }
    }
  }
}
