/*
 * Background task that reloads the menu panel's permissions for the Integer currently in the
 * frame's code field.
 */
package app.ui;

import java.sql.SQLException;

class PostAction extends BackgroundTask {
	
	final MenuPermissionsFrame outer;
	
	
	PostAction(MenuPermissionsFrame parent, MessageHandler ctx) {
		super(ctx);
		outer = parent;
	}
	

	@Override
	public void perform() throws SQLException {
		
		outer.permissionsWindow.menuPanel.loadPermissions((Integer)outer.codeField.get());
	} 
}
