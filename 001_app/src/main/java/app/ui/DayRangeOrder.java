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
    Integer startDay = owner.startDayField.getValue();
    Integer endDay = owner.endDayField.getValue();
    if (endDay != null)
    {
      // A lone second day moves into the first slot, leaving the second empty.
      if (startDay == null)
      {
        owner.startDayField.set(endDay);
        owner.endDayField.set(null);
      }
      else if (startDay.intValue() == endDay.intValue())
      {
        owner.endDayField.set(null);
      }
      else if (startDay.intValue() > endDay.intValue())
      {
        // Reversed days are swapped, so 20 and 5 become 5 and 20.
        owner.startDayField.setValue(endDay);
        owner.endDayField.setValue(startDay);
      }
    }
  }
}
