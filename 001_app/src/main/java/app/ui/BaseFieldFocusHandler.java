/*
 * Wires a field's shared action bindings to it while it holds keyboard focus and opens or closes
 * its controller alongside. On focus gain it refreshes the owner's current value, attaches the
 * owner's listeners to the bindings and opens the controller with the collected item values. On
 * focus loss it detaches the same listeners and closes the controller. Both controller calls are
 * guarded by tryEnter and always followed by leave. Any failure is reported to the owner's print
 * stream.
 */
package app.ui;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;

import lib.util.Holder;
import lib.util.PlatformUtil;
import lib.util.XArray;

class BaseFieldFocusHandler implements FocusListener
{
    /**
     * Every piece of state here is read from the owner: component, data, name, bindings,
     * listeners, controller and items.
     */
    final BaseField owner;
    
    BaseFieldFocusHandler(BaseField data)
      {
        this.owner = data;
      }
    
    @Override
    public void focusGained(FocusEvent ev) 
      {
        // While the window is hidden, nothing is attached and current is not refreshed.
        if (!UiHelper.isWindowVisible(this.owner.component)) return;
   
        owner.current = this.owner.data.getValueByName(owner.name);
        owner.bindings.firstAction.setActionListener(this.owner.firstListener);
        owner.bindings.secondAction.setActionListener(this.owner.secondListener);
        owner.bindings.thirdAction.setActionListener(this.owner.thirdListener);
        owner.bindings.fourthAction.setActionListener(this.owner.fourthListener);
        owner.bindings.fifthAction.setActionListener(this.owner.fifthListener);
        // Only the sixth and seventh bindings may be absent; the first five are used without a
        // null check.
        if (this.owner.bindings.sixthAction != null)
          this.owner.bindings.sixthAction.setActionListener(this.owner.sixthListener);
        if (this.owner.bindings.seventhAction != null)
          this.owner.bindings.seventhAction.setActionListener(this.owner.seventhListener);
        if (this.owner.controller != null) {
            try 
            {
                // When tryEnter returns true the controller is not opened, yet the finally block
                // still calls leave, so every path pairs one tryEnter with one leave.
                if (this.owner.tryEnter()) return;
                final XArray arr = collectValues();
                this.owner.controller.open(this.owner.value, this.owner.data, this.owner.index, this.owner.filter, this.owner.sortKey, 
                                           this.owner.groupKey, arr, null, null);
            }
            catch (Throwable t)
            {
                // An entry of -1 means not yet measured; charWidth replaces it with the measured
                // width.
                PlatformUtil.reportError(this.owner.printStream, t);
            }
            finally
            {
                this.owner.leave();
            }
        }
    }
    
    /**
     * Yields null rather than an empty array when owner.items is null; otherwise one value per
     * holder in list order, read at focus time, e.g. three holders give three values.
     */
    private XArray collectValues() 
    {
        XArray arr = null;
        if (this.owner.items != null) {
            arr = new XArray(this.owner.items.size());
            for (final Holder v : (ArrayList<Holder>) this.owner.items) {
                arr.add(v.get());
            }
        }
        return arr;
    }

    @Override
    public void focusLost( FocusEvent ev) 
      {
        // No visibility check here, so listeners are removed even when focusGained returned early.
        owner.bindings.firstAction.clearActionListener(this.owner.firstListener);
        owner.bindings.secondAction.clearActionListener(this.owner.secondListener);
        owner.bindings.thirdAction.clearActionListener(this.owner.thirdListener);
        owner.bindings.fourthAction.clearActionListener(this.owner.fourthListener);
        owner.bindings.fifthAction.clearActionListener(this.owner.fifthListener);
        if (this.owner.bindings.sixthAction != null)
          this.owner.bindings.sixthAction.clearActionListener(this.owner.sixthListener);
        if (this.owner.bindings.seventhAction != null)
          this.owner.bindings.seventhAction.clearActionListener(this.owner.seventhListener);
        
        if (this.owner.controller != null)
        {
            try
            {
                // Same guard as on focus gain: a true result skips close but leave still runs.
                if (this.owner.tryEnter()) return;
                this.owner.controller.close();
            }
            catch (Throwable t)
            {
                PlatformUtil.reportError(this.owner.printStream, t);
            }
            finally
            {
                this.owner.leave();
            }
        }
      }
}
