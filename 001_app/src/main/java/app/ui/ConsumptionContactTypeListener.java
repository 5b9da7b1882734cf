/*
 * Keeps the consumption dialog in step with its contact type choice. With no type, it disables the
 * tabs, the contact code and the serie fields, clears them, and clears the report's client type
 * filter. With a type, it enables them, puts the repercutido pair (C) or the soportado pair (P, A)
 * into the shared form slots, and loads the matching type filter key. The swap uses the parent and
 * index of each slot, which the dialog records in layoutPanel.
 */
package app.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ConsumptionContactTypeListener implements ChangeListener {
	final ConsumptionParamsDialog owner;

	ConsumptionContactTypeListener(ConsumptionParamsDialog owner) {
		this.owner = owner;
	}

	@Override
	public void stateChanged(ChangeEvent ev) {
		Object contType = owner.contactType.get();
		owner.tabs.setEnabled(contType != null);
		owner.contactCode.setEnabled(contType != null);
		owner.serieRep.setEnabled(contType != null);
		owner.serieSop.setEnabled(contType != null);

		if (contType == null) {
			owner.owner.clientTypes.clear();
			owner.contactCode.set(null);
			owner.contactName.set(null);
			owner.serieRep.set(null);
			owner.serieRepName.set(null);
			owner.serieSop.set(null);
			owner.serieSopName.set(null);
		} else {
			if (contType.equals("C")) {
				// The identity check swaps only when the slot holds the other pair, so picking C
				// twice leaves the components in place. The second slot, under serieSopParent,
				// receives the name field.
				if (owner.serieRepParent.getComponent(owner.serieRepIndex)
				!= owner.serieRep) {
					owner.serieRepParent.remove(owner.serieRepIndex);
					owner.serieRepParent.add(owner.serieRep,
						owner.serieRepIndex);
					owner.serieSopParent.remove(owner.serieSopIndex);
					owner.serieSopParent.add(owner.serieRepName,
						owner.serieSopIndex);
				}
				owner.owner.clientTypes.setValue("TIPOSCLI");
			} else if (contType.equals("P")
			||  contType.equals("A")) {
				if (owner.serieRepParent.getComponent(owner.serieRepIndex)
				!= owner.serieSop) {
					owner.serieRepParent.remove(owner.serieRepIndex);
					owner.serieRepParent.add(owner.serieSop,
						owner.serieRepIndex);
					owner.serieSopParent.remove(owner.serieSopIndex);
					owner.serieSopParent.add(owner.serieSopName,
						owner.serieSopIndex);
				}
				if (contType.equals("P"))
					owner.owner.clientTypes.setValue("TIPOSPRO");
				else if (contType.equals("A"))
					owner.owner.clientTypes.setValue("TIPOSACR");
				else
					throw new AssertionError();
			} else
				throw new AssertionError();

			// remove and add do not lay the container out again, so doLayout and repaint are
			// needed to show the swapped fields.
			owner.serieRepParent.doLayout();
			owner.serieRepParent.repaint();
			owner.serieSopParent.doLayout();
			owner.serieSopParent.repaint();
		}
	}
}
