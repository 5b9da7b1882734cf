/*
 * Keeps PKCS12 bytes and the private key and certificate that CertificatePasswordDialog extracts
 * from them into its package-private fields. clear drops both values and shows the dialog; each
 * take method hands its value out once and leaves null behind.
 */
package app.ui;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class CertificateHolder
{
    byte pkcs12Data[];
    PrivateKey privateKey;
    X509Certificate certificate;
    private CertificatePasswordDialog dialog;

    public CertificateHolder(Application mainframe, byte pkcs12Data[])
    {
        // Checked only when assertions are enabled.
        assert pkcs12Data != null;
        dialog = new CertificatePasswordDialog(this, mainframe);
        this.pkcs12Data = pkcs12Data;
    }

    public void clear()
    {
        privateKey = null;
        certificate = null;
        dialog.showCentered();
    }

    public PrivateKey takePrivateKey()
    {
        PrivateKey privatekey = privateKey;
        privateKey = null;
        return privatekey;
    }

    public X509Certificate takeCertificate()
    {
        X509Certificate x509certificate = certificate;
        certificate = null;
        return x509certificate;
    }
}
