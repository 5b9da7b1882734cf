/*
 * Password prompt for the holder's PKCS12 bytes. showCentered empties the field before each
 * display. init loads a PKCS12 keystore with the typed password and stores the first alias's
 * certificate and private key in the holder. On any failure it clears both holder fields and
 * throws an SQLException with an access-denied message.
 */
package app.ui;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.sql.SQLException;

import javax.swing.JComponent;

import lombok.SneakyThrows;

class CertificatePasswordDialog extends DbDialog
{
    /**
     * Password of the PKCS12 data
     */
    private MaskedPasswordField passwordField;
    final CertificateHolder holder;

    CertificatePasswordDialog(CertificateHolder certificateholder, Application mainframe)
    {
        super(mainframe, "Certificado Digital");
        passwordField = new MaskedPasswordField(20);
        holder = certificateholder;
        setCerrarAlAceptar(true);
        GridFormPanel form = new GridFormPanel();
        form.setBorder(new LabeledBorder());
        form.addLabeledIcon("Contraseña:", passwordField, Icons.acceptIcon);
        getContentPane().add(form);
        addEnterKeyListener((JComponent) passwordField);
    }

    @Override
    public void showCentered()
    {
        passwordField.set(null);
        super.showCentered();
    }

    @Override
    @SneakyThrows
    public void init()
    {
        try
        {
            char ac[] = passwordField.getPassword();
            KeyStore keystore = KeyStore.getInstance("PKCS12");
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(holder.pkcs12Data);
            // A wrong password makes load throw, which lands in the catch below; the same char
            // array later unlocks the private key entry.
            keystore.load(bytearrayinputstream, ac);
            bytearrayinputstream.close();
            // Only the first alias is read; an empty keystore makes nextElement throw, which is
            // handled like a wrong password.
            String s = keystore.aliases().nextElement();
            holder.certificate = (X509Certificate)keystore.getCertificate(s);
            // If the entry is not a private key entry, the cast throws and is caught below as
            // well.
            java.security.KeyStore.PrivateKeyEntry privatekeyentry = (java.security.KeyStore.PrivateKeyEntry)keystore.getEntry(s, new java.security.KeyStore.PasswordProtection(ac));
            holder.privateKey = privatekeyentry.getPrivateKey();

        }
        catch(Exception exception)
        {
            // Both fields are reset so that a partial success, such as the certificate read before
            // the key lookup failed, leaves nothing in the holder.
            holder.certificate = null;
            holder.privateKey = null;
            // The original exception text follows a marker and its stack trace is copied over;
            // @SneakyThrows lets init throw this checked exception without declaring it.
            SQLException sqlexception = new SQLException("Acceso denegado.\nCompruebe la contraseña.\n#StackTrace#\n" + exception.toString());
            sqlexception.setStackTrace(exception.getStackTrace());
            throw sqlexception;
        }
    }
}
