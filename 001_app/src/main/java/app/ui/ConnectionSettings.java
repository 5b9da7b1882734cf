package app.ui;

/**
 * User name and password of the session, kept to open further connections with the same login.
 */
public class ConnectionSettings
{
    private String user;
    private String password;

    public ConnectionSettings(String user, String password)
    {
        this.user = user;
        this.password = password;
    }

    public String getUser()
    {
        return user;
    }

    public String getPassword()
    {
        return password;
    }

    /** Keeps the new password after the user has changed it on the server. */
    public void setPassword(String password)
    {
        this.password = password;
    }
}
