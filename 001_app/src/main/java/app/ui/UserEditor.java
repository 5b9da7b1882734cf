/*
 * Edits database users in SYS.USERS, keyed by LOGIN. Insert, update and delete all go through
 * saveUser, which calls USER_ADMIN with CREATE, ALTER or DROP. Permission values come from a
 * USUARIOS detail row into holders. onAfterLoad copies them into the visible fields, and update
 * compares the fields against the holders, calling the procedure only when something changed.
 * showMenu can grant a user access to all databases, and validateForm asks before a password
 * change.
 */
package app.ui;

import java.awt.BorderLayout;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.Holder;
import lib.util.SimpleHolder;
import lib.util.ValueEquality;

class UserEditor extends DataForm
{
   CodeTextField loginField = new CodeTextField(15);
   MaskedPasswordField passwordField = new MaskedPasswordField(15);

   private CodeTextField nameField = new CodeTextField(40);
   private CodeTextField groupField = new CodeTextField(15, true);
   BoundCheckBox accessCheck = new BoundCheckBox("Permitir Acceso");
   /**
    * These holders keep the values loaded from USUARIOS. The visible fields are compared against
    * them in update.
    */
   private SimpleHolder menuPermissionsSelection = new SimpleHolder();
   /**
    * Paired with menuPermissionsSelection through addKeyPair on MENPERMISOS; onAfterLoad shows it
    * in menuNameField.
    */
   private SimpleHolder menuPermissionsAvailable = new SimpleHolder();
   private SimpleHolder searchAccess = new SimpleHolder();
   private SimpleHolder newYearAccess = new SimpleHolder();
   private CodeTextField menuAccessField = new IntegerField(2);
   private CodeTextField menuNameField = new CodeTextField(40);
   private BoundCheckBox companySearchCheck = new BoundCheckBox("B\u00fasqueda Empresas ");
   private BoundCheckBox newYearAccessCheck = new BoundCheckBox("Acceso Nuevos Ejercicios");

   final UsersWindow usersWindow;

   UserEditor(UsersWindow o)
   {
      super(o, "SYS.USERS", "Usuarios");
      this.usersWindow = o;

      setEditable(true);

      Row login = getRecord();
      login.addColumn("LOGIN", loginField);
      login.addColumn("NAME", nameField);
      login.addColumn("USERGROUP", groupField);
      // The PASSWORD column is held by AccessCheckHolder rather than passwordField, and saveUser
      // reads the new password from this column.
      login.addColumn("PASSWORD", new AccessCheckHolder(this, o));
      accessCheck.addChangeListener(new DosCheckListener(this, o));

      setKeyColumns("LOGIN");
      addLookupField("LOGIN,NAME", "SYSUSERS");

      // Detail row from USUARIOS matched on USUARIO = login, filling the three holders when a
      // record loads.
      final Row permissionSetSearch = new Row();
      permissionSetSearch.addColumn("USUARIO", loginField);
      permissionSetSearch.addColumn("MENPERMISO", menuPermissionsSelection);
      permissionSetSearch.addColumn("EBUSQUEDA", searchAccess);
      permissionSetSearch.addColumn("EACCESO", newYearAccess);

      addDetailTable("USUARIO", permissionSetSearch, 
		 "USUARIOS");

      addKeyPair(menuPermissionsSelection, menuPermissionsAvailable, 
		 "MENPERMISOS");
      addCheckedKeyPair(menuAccessField, menuNameField,
		 "MENPERMISOS", "Permisos de Men\u00fas");

      // New users default to group DBA, an empty password and all three permission checkboxes
      // ticked.
      setDefaultValue((Holder) groupField, (Object) "DBA");
      setDefaultValue((Holder) passwordField, (Object) "");
      setDefaultValue(accessCheck, Boolean.valueOf(true));
      markPending(accessCheck);
      markPending(menuAccessField);
      markPending(companySearchCheck);
      setDefaultValue(companySearchCheck, Boolean.valueOf(true));
      markPending(newYearAccessCheck);
      setDefaultValue(newYearAccessCheck, Boolean.valueOf(true));
   }

   /**
    * Builds the user fields above usersWindow.editPanel's panel and places both in the window, so
    * editPanel must already exist.
    */
   final void buildPanel()
   {
      GridFormPanel innerPanel = new GridFormPanel();
      innerPanel.setBorder(new LabeledBorder());
      innerPanel.addLabeledRow("Usuario:", loginField);
      innerPanel.addText("  ");
      innerPanel.addComponent(accessCheck);
      innerPanel.addLabeledRow("Grupo:", groupField);
      innerPanel.addText("  ");
      innerPanel.addText("Clave:");
      innerPanel.addComponent(passwordField);
      innerPanel.addLabeledRow("Nombre:", nameField);
      innerPanel.addVerticalSpace(4);
      innerPanel.addLabeledPair("Permisos:",
			  companySearchCheck, newYearAccessCheck);
      innerPanel.addLabeledPair("''  Men\u00fas:",
			  menuAccessField, menuNameField);
      innerPanel.addIcon(Icons.saveIcon);
      usersWindow.bindKeyListeners(new JComponent[] { menuAccessField });

      JPanel mainPanel = new JPanel(new BorderLayout());
      mainPanel.add(innerPanel, BorderLayout.NORTH);
      mainPanel.add(usersWindow.editPanel.buildPanel(), BorderLayout.CENTER);
      usersWindow.getContentPane().add(mainPanel);
   }

   /**
    * The visible permission fields are not bound in the record, so they are filled from the
    * holders after each load.
    */
   @Override
   public void onAfterLoad()
   {
      menuAccessField.set(menuPermissionsSelection.get());
      menuNameField.set(menuPermissionsAvailable.get());
      companySearchCheck.set(searchAccess.get());
      newYearAccessCheck.set(newYearAccess.get());
   }

   @Override
   public void insert()
   throws SQLException
   {
      saveUser("CREATE");
   }

   @Override
   public void update()
   throws SQLException
   {
      // The procedure runs when the record or any visible permission differs from its loaded
      // value. Toggling only the company search checkbox leaves the record equal, but the third
      // test differs, so ALTER still runs.
      if (!getRecord().equals(getOriginalRecord()) ||
	    !ValueEquality.equalValues
	       (menuAccessField.get(),
		menuPermissionsSelection.get()) ||
	    !ValueEquality.equalValues
	       (companySearchCheck.get(),
		searchAccess.get()) ||
	    !ValueEquality.equalValues
	       (newYearAccessCheck.get(),
		newYearAccess.get()))
      {
	 saveUser("ALTER");
      }
   }

   @Override
   public void deleteRecord()
   throws SQLException
   {
      saveUser("DROP");
   }

   /**
    * The nine parameters must stay in this order: mode, login, name, group, new password,
    * password-changed flag, menu permission, company search and new-year access.
    */
   private void saveUser(String mode)
   throws SQLException
   {
      // For the DBA login the record is restored first, so the PASSWORD read next equals the
      // original and the changed flag sent is false.
      if ("DBA".equals(loginField.get()))
	 getRecord().copyFrom(getOriginalRecord());

      String newPassword = getRecord().getStringByName("PASSWORD");
      String oldPassword = getOriginalRecord().getStringByName("PASSWORD");

      PreparedStatement s = getConnection().prepareStatement
	 ("CALL USER_ADMIN (?,?,?,?,?,?,?,?,?)");
      try
      {

         int p = 1;
         s.setObject(p++, mode);
         s.setObject(p++, loginField.get());
         s.setObject(p++, nameField.get());
         s.setObject(p++, groupField.get());
         s.setObject(p++, newPassword);
         s.setObject(p++, !ValueEquality.equalValues(newPassword, oldPassword));
         s.setObject(p++, menuAccessField.get());
         s.setObject(p++, companySearchCheck.get());
         s.setObject(p++, newYearAccessCheck.get());
         ResultSet r = s.executeQuery();
         // The procedure returns rows with a MESSAGE column, which are printed to standard output.
         while (r.next())
         {
	    System.out.println(r.getString("MESSAGE"));
         }
      }
      finally
      {
	 s.close();
      }

      // Only the menu holder is updated, so the next update compares the menu against the
      // new value.
      menuPermissionsSelection.set(menuAccessField.get());
   }

   /**
    * Without a login nothing happens; after a confirmed grant the form requeries to show the
    * result.
    */
   @Override
   public void showMenu()
   throws SQLException
   {
      String user = loginField.getStringValue();
      if (user == null)
	 return;
      if (Dialogs.confirm
	 (usersWindow, usersWindow.getTitle(),
	  "\u00bfDesea permitir el acceso al usuario " + user +
	  " a todas las bases de datos?",
	  "S\u00ed", "No", Dialogs.QUESTION))
      {
	 new GrantUserTask(this, this, user).execute();
	 requery();
      }
   }

   /**
    * For any login but DBA whose password field differs from the loaded PASSWORD, the user's
    * answer is returned directly and super.validateForm is not called.
    */
   @Override
   public boolean validateForm() throws SQLException
   {
      String user = loginField.getStringValue();
      String newPassword = (String) passwordField.get();
      String oldPassword = getOriginalRecord().getStringByName("PASSWORD");
      if (!"DBA".equals(user) &&
	 !ValueEquality.equalValues(newPassword, oldPassword))
      {
	 return Dialogs.confirm
	    (usersWindow, getFullTitle(), "\u00bfDesea cambiar la clave del usuario?",
	     "S\u00ed", "No", Dialogs.QUESTION);
      }
      else
	 return super.validateForm();
   }
}
