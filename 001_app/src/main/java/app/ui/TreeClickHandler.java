/*
 * Refreshes a permission tree's selection only when a click lands on the expand button drawn
 * inside a row; other clicks are ignored.
 */
package app.ui;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.tree.TreePath;

class TreeClickHandler extends MouseAdapter
{	final PermissionsWindow host;
	final PermissionTree panel;
	
	TreeClickHandler (PermissionTree panel, PermissionsWindow host)
	{	super ();
		this.panel= panel;
		this.host= host;
	}
	
	@Override
	public void mouseClicked (MouseEvent evt)
	{	if (panel.expandButton == null) return;
		Point p= evt.getPoint ();
		TreePath path= panel.tree.getPathForLocation (p.x, p.y);
		if (path == null) return;
		Rectangle pathR= panel.tree.getPathBounds (path);
		Rectangle buttonR= panel.expandButton.getBounds ();
		// Make the click point relative to the clicked row.
		p.x-= pathR.x;
		p.y-= pathR.y;
		// For example, a click at (130, 48) on a row whose bounds start at (100, 40) is tested as
		// (30, 8).
		if (buttonR.contains (p))
			panel.refreshSelection ();
	}
}
