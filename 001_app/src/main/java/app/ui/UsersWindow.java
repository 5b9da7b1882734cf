package app.ui;

/**
 * Pairs the user list with the access editor for the selected user.
 */
public class UsersWindow extends FormWindow
{
  /*****************************************************************
			VARIABLES
   *****************************************************************/

  UserEditor usersList;
  UserAccessEditor editPanel;


  /*****************************************************************
			CONSTRUCTOR
   *****************************************************************/

  public UsersWindow (Application parentFrame)
  {
    super (parentFrame);
    this.setResizable (true);

    // Build the list panel
    usersList = new UserEditor (this);

    // Build the sub-detail
    editPanel = new UserAccessEditor (this);

    // Built last, after both the list and the access editor exist.
    usersList.buildPanel();
  }


  /*****************************************************************
			CLASS METHODS
   *****************************************************************/

  public static LookupDialog createUsersTable
  (
    Application parentFrame
  )
  {
    // Create the lookup form
    LookupDialog table = new LookupDialog (parentFrame,
	"Usuarios", parentFrame.getConnection(), "SYS.USERS",
	"LOGIN", 0, true);

    // Add the key columns
    table.addKeyColumn ("LOGIN", "Login", 15, "LOGIN");
    table.addKeyColumn ("USERGROUP", "Grupo", 15, "USERGROUP,LOGIN");

    // Set the key and add the formatted column
    table.setKey ("PASSWORD");
    table.addFormattedColumn (" A ", new PasswordColumnFilter());

    // Add the non-key columns
    table.addLookupColumn ("NAME", "Nombre", 30, "NAME,LOGIN");

    // Return the table
    return table;
  }

}
