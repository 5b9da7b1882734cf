/*
 * Builds a PKCS12 keystore in memory, wraps it in a CertificateHolder and runs
 * CertificatePasswordDialog.init twice, first with a wrong password and then with the right one,
 * each set straight into the dialog's password field. The wrong one must throw an SQLException
 * starting "Acceso denegado." and leave the holder with neither key nor certificate; the right one
 * fills the holder, which gives each item out once.
 */
package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.sql.SQLException;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/**
 * Digital certificate: the stored PKCS12 keystore gives its key and certificate only with
 * its password; a wrong one is refused and leaves the holder empty. The keystore is made here.
 * Needs a display (Xvfb), as the password dialog is a JDialog.
 */
class CertificatePasswordDialogTest {

  @Test
  void keystoreOpensOnlyWithItsPassword() throws Exception {
    // Skipped without a display, as a JDialog can't be built in a headless JVM.
    Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
    byte[] pkcs12 = keystore("secreto");
    Application app = new Application("Certificado") {};
    CertificateHolder holder = new CertificateHolder(app, pkcs12);
    CertificatePasswordDialog dialog = new CertificatePasswordDialog(holder, app);

    // The wrong password goes first, so the nulls below show that a failed attempt stores nothing
    // before any success has filled the holder.
    type(dialog, "otra");
    SQLException e = assertThrows(SQLException.class, dialog::init);
    assertTrue(e.getMessage().startsWith("Acceso denegado."), e.getMessage());
    assertNull(holder.takeCertificate());
    assertNull(holder.takePrivateKey());

    type(dialog, "secreto");
    dialog.init();
    assertNotNull(holder.takePrivateKey());
    X509Certificate certificate = holder.takeCertificate();
    assertEquals("CN=Empresa Demo", certificate.getSubjectX500Principal().getName());
    // Each key is handed over once.
    assertNull(holder.takePrivateKey());
    dialog.dispose();
  }

  static void type(CertificatePasswordDialog dialog, String password) throws Exception {
    // passwordField is private, so it is reached by reflection; this sets the password without
    // typing it through the keyboard.
    Field f = CertificatePasswordDialog.class.getDeclaredField("passwordField");
    f.setAccessible(true);
    ((MaskedPasswordField) f.get(dialog)).set(password);
  }

  /** A PKCS12 store with one self-signed RSA key entry under the given password. */
  static byte[] keystore(String password) throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    KeyPair pair = generator.generateKeyPair();
    X500Principal name = new X500Principal("CN=Empresa Demo");
    long now = System.currentTimeMillis();
    // Issuer and subject are the same name and the certificate is signed with its own private key,
    // which makes it self-signed. It is valid from a day before now to 365 days after; the L
    // suffix keeps 365 * 86400000 (31,536,000,000) in long arithmetic, since it is larger than the
    // int range.
    X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
        new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(now - 86400000L),
            new Date(now + 365 * 86400000L), name, pair.getPublic())
            .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
    KeyStore store = KeyStore.getInstance("PKCS12");
    // Loading with nulls starts an empty store; a KeyStore must be loaded before entries can be
    // set.
    store.load(null, null);
    // The same password guards both the key entry and the whole store, so one password opens both.
    store.setKeyEntry("demo", pair.getPrivate(), password.toCharArray(),
        new X509Certificate[] {certificate});
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    store.store(out, password.toCharArray());
    return out.toByteArray();
  }
}
