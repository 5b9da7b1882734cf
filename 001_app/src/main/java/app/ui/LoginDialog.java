/*
 * Modal login dialog that collects a user, password, host, port and optional code across two tabs.
 * The constructor fills defaults and then loads stored preferences, migrating a legacy login.txt
 * file into them first. showCentered returns once the dialog closes. submit marks it accepted only
 * when user, host and port are filled, and after an accepted close only the values that differ
 * from the baselines recorded by setUser and setServer are written back. getServerAddress builds a
 * "host:port[/code]" string, and setServer parses the same form into the fields.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import lib.util.PlatformUtil;
import lib.util.ValueEquality;

public class LoginDialog extends BaseDialog
{
    /**
     * True only after submit passes validation; showCentered resets it each time, so an earlier
     * acceptance never carries over.
     */
    private boolean accepted;
    /**
     * Baselines recorded by setUser and setServer, or cleared by migrateLegacyLogin, and compared
     * by savePreferences so that it writes only changed keys.
     */
    private String originalUser;
    private String originalHost;
    private Integer originalPort;
    private Integer originalCode;
    /**
     * Package-visible so LoginKeyListener can click it when Enter is pressed in the password
     * field.
     */
    ScaledIconButton acceptButton = new ScaledIconButton(Icons.acceptIcon);
    private CodeTextField userField = new CodeTextField(20);
    private MaskedPasswordField passwordField = new MaskedPasswordField(20);
    private CodeTextField hostField = new CodeTextField(22);
    private IntegerField portField = new IntegerField(5, false);
    private IntegerField codeField = new IntegerField(4, false);

    public LoginDialog(Frame owner, String title)
    {
        super(owner, title, true);
        setResizable(false);
        accepted = false;
        passwordField.onToggle(false);
        hostField.setLimitLength(false);
        passwordField.addKeyListener(new LoginKeyListener(this));
        userField.setText("");
        passwordField.setText("");
        // localhost:4000 is the starting value, and getHost and getPort return the same values
        // when their fields are empty.
        hostField.setText("localhost");
        portField.setValue(Integer.valueOf(4000));

        JPanel loginPanel = new JPanel(new BorderLayout());
        getContentPane().add(loginPanel);
        PreferencesDialog.bindButton(acceptButton, "Aceptar", new LoginActionListener(this));
        JToolBar loginToolbar = new JToolBar();
        loginToolbar.setFloatable(false);
        loginToolbar.setBorderPainted(true);
        loginToolbar.add(acceptButton);
        loginToolbar.add(new JLabel("  Aceptar"));
        if (PlatformUtil.isMacOs && UiHelper.isSystemLookAndFeel())
            loginToolbar.setBorder(new EmptyBorder(6, 8, 0, 0));
        else
            loginToolbar.setBorder(new EmptyBorder(6, 6, 6, 0));

        JLabel label = new JLabel(" Usuario:");
        label.setFont(UiHelper.boldFont);
        GridFormPanel userPanel = new GridFormPanel();
        userPanel.setBorder(new EmptyBorder(8, 8, 8, 8));
        userPanel.addLabeledRow("Usuario:", userField);
        userPanel.addLabeledIcon("Clave:", passwordField, Icons.acceptIcon);

        GridFormPanel hostPanel = new GridFormPanel();
        hostPanel.setBorder(new EmptyBorder(8, 8, 8, 8));
        hostPanel.addLabeledRow("Dirección:", hostField);
        hostPanel.addLabeledRow("Puerto:", portField);
        hostPanel.addText("  Código:");
        hostPanel.addComponent(codeField);

        TabbedPanel tabbedPanel = new TabbedPanel();
        tabbedPanel.setTabPlacement(SwingConstants.BOTTOM);
        tabbedPanel.addTab("  Login  ", userPanel);
        tabbedPanel.addTab("Servidor BD4", hostPanel);
        if (PlatformUtil.isMacOs && UiHelper.isSystemLookAndFeel())
            tabbedPanel.setBorder(new EmptyBorder(0, 0, 2, 0));
        else
            tabbedPanel.setBorder(new EmptyBorder(0, 6, 2, 6));
        loginPanel.add(loginToolbar, BorderLayout.NORTH);
        loginPanel.add(tabbedPanel, BorderLayout.CENTER);
        pack();
        // Runs after the defaults are set, so any stored user, host, port or code replaces them.
        loadPreferences();
    }

    @Override
    public void showCentered()
    {
        passwordField.setCaretPosition(0);
        accepted = false;
        // Focus goes to the user field when it is empty, otherwise to the password so a remembered
        // user only needs the key.
        if (userField.get() == null)
            UiHelper.requestFocusAfter(2, userField);
        else
            UiHelper.requestFocusAfter(2, passwordField);
        super.showCentered();
        // Read after super.showCentered returns, so preferences are saved only when the dialog was
        // closed by a successful submit.
        if (accepted)
            savePreferences();
    }

    /**
     * The return value is inverted: true means the field is empty and the caller must stop, after
     * the user has been warned and focus moved to the field; false means a value is present.
     */
    private boolean requireField(CodeTextField field, String name)
    {
        if (field.get() != null)
            return false;

        Dialogs.showMessage(this, this.getTitle(), "Es necesario introducir " + name + ".",
                "Aceptar", Dialogs.WARNING);
        UiHelper.requestFocus(field);
        return true;
    }

    /**
     * Checks run in the order user, host, port, and only the first empty field is reported. The
     * password and code are not required.
     */
    final void submit()
    {
        if (requireField(userField, "el usuario"))
            return;

        if (requireField(hostField, "la dirección"))
            return;

        if (requireField(portField, "el puerto"))
            return;

        accepted = true;
        closeDialog();
    }

    public boolean isAccepted()
    {
        return accepted;
    }

    /**
     * Stores the user in upper case, with null shown as empty, and records the result as the
     * baseline for change detection.
     */
    public void setUser(String user)
    {
        userField.setText(user == null ? "" : user.toUpperCase());
        originalUser = userField.getStringValue();
    }

    public String getUser()
    {
        String value = (String) userField.get();
        // Empty fields yield null, which passes through without upper-casing.
        return value != null ? value.toUpperCase() : value;
    }

    public String getPassword()
    {
        return (String) passwordField.get();
    }

    public String getHost()
    {
        // A blank or whitespace-only host falls back to "localhost".
        String value = hostField.getText().trim();
        return value.length() == 0 ? "localhost" : value;
    }

    public int getPort()
    {
        Integer port = portField.getValue();
        return port == null ? 4000 : port.intValue();
    }

    /**
     * For example, host "db1", port 4000 and code 12 give "db1:4000/12". With no code the result
     * is "db1:4000".
     */
    public String getServerAddress()
    {
        StringBuilder value = new StringBuilder();
        value.append(getHost());
        value.append(':');
        value.append(getPort());
        Integer code = getCode();
        if (code != null)
        {
            value.append('/');
            value.append(code);
        }
        return value.toString();
    }

    /**
     * Parses "host[:port][/code]". "srv:5000/7" sets host srv, port 5000 and code 7. "srv/7"
     * leaves the port untouched. ":5000" uses localhost as the host. A null server leaves the
     * fields as they are, but the baselines are still recorded from them.
     */
    public void setServer(String server)
    {
        if (server != null)
        {
            int colonIndex = server.indexOf(':');
            int codigoIndex = server.indexOf('/');
            if (colonIndex < 0)
            {
                int hostEnd = codigoIndex < 0 ? server.length() : codigoIndex;
                hostField.setText(hostEnd > 0 ? server.substring(0, hostEnd) : "localhost");
            }
            else
            {
                hostField.setText(colonIndex > 0 ? server.substring(0, colonIndex) : "localhost");
                ++colonIndex;
                int portEnd = codigoIndex < 0 ? server.length() : codigoIndex;
                portField.setText(server.substring(colonIndex, portEnd));
            }
            if (codigoIndex >= 0)
                codeField.setText(server.substring(codigoIndex + 1));
        }
        originalHost = hostField.getStringValue();
        originalPort = portField.getValue();
        originalCode = codeField.getValue();
    }

    public Integer getCode()
    {
        return codeField.getValue();
    }

    private void loadPreferences()
    {
        // Migration runs first so values moved out of login.txt are already in the preferences
        // that are read next.
        migrateLegacyLogin();
        Preferences preferences = getPreferences();
        String preferenceUser = preferences.get("user", null);
        String preferenceHost = preferences.get("host", null);
        // -1 marks an absent port or code, and in that case the constructor defaults stay in
        // place.
        int preferencePort = preferences.getInt("port", -1);
        int preferenceCode = preferences.getInt("code", -1);
        if (preferenceUser != null)
            userField.set(preferenceUser);
        if (preferenceHost != null)
            hostField.set(preferenceHost);
        if (preferencePort != -1)
            portField.set((Object) Integer.valueOf(preferencePort));
        if (preferenceCode != -1)
            codeField.set((Object) Integer.valueOf(preferenceCode));
    }

    /**
     * Writes only the keys that changed since the baselines were recorded. A port or code cleared
     * to null removes its key. A flush failure is rethrown unchecked, keeping the original stack
     * trace.
     */
    private void savePreferences()
    {
        Preferences preferences = getPreferences();
        if (!ValueEquality.equalValues(originalUser, userField.getStringValue()))
            preferences.put("user", userField.getStringValue());
        if (!ValueEquality.equalValues(originalHost, hostField.getStringValue()))
            preferences.put("host", hostField.getStringValue());
        Integer port = portField.getValue();
        Integer code = codeField.getValue();
        if (!ValueEquality.equalValues(originalPort, port))
        {
            if (port == null)
                preferences.remove("port");
            else
                preferences.putInt("port", port.intValue());
        }
        if (!ValueEquality.equalValues(originalCode, code))
        {
            if (code == null)
                preferences.remove("code");
            else
                preferences.putInt("code", code.intValue());
        }
        try
        {
            preferences.flush();
        }
        catch (BackingStoreException firstInner)
        {
            RuntimeException secondOuter = new RuntimeException(firstInner);
            secondOuter.setStackTrace(firstInner.getStackTrace());
            throw secondOuter;
        }
    }

    private Preferences getPreferences()
    {
        // All login values live under the bd4/login node of the user preference tree.
        return Preferences.userRoot().node("bd4").node("login");
    }

    /**
     * The legacy file must hold the version number 1, then the host, then the port. Any failure
     * while opening or reading it ends the method without touching preferences. On success the
     * user and code are cleared and every baseline is nulled, the host and port overwrite the
     * stored preferences, and the file is deleted only after the flush succeeds.
     */
    private void migrateLegacyLogin()
    {
        String legacyLoginFile = AppLocation.getDirectory() + "login.txt";
        try
        {
            TypedLineReader reader = new TypedLineReader(legacyLoginFile);
            try
            {
                if (reader.readInteger().intValue() != 1)
                    throw new IOException("Versión errónea en 'login.txt'.");
                hostField.set(reader.readNonEmpty());
                portField.set((Object) reader.readInteger());
            }
            finally
            {
                reader.closeStreams();
            }
        }
        catch (Throwable e)
        {
            return;
        }
        userField.set((Object) null);
        codeField.set((Object) null);
        originalUser = null;
        originalHost = null;
        originalPort = null;
        originalCode = null;
        Preferences preferences = getPreferences();
        preferences.remove("user");
        preferences.remove("code");
        preferences.put("host", hostField.getStringValue());
        preferences.putInt("port", portField.getValue().intValue());
        try
        {
            preferences.flush();
        }
        catch (BackingStoreException firstInner)
        {
            RuntimeException secondOuter = new RuntimeException(firstInner);
            secondOuter.setStackTrace(firstInner.getStackTrace());
            throw secondOuter;
        }
        new File(legacyLoginFile).delete();
    }
}
