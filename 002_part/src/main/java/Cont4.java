/*
 * Finds the directory of the jar holding this class, replaces home/ContL.jar with a pending
 * home/ContL_update.jar, turns on default assertions, then starts Cont with the argument "cont".
 */
import app.ui.Cont;

import java.io.File;
import java.net.URI;

/**
 *
 * Contを起動する。
 * ロードするjarの位置をここ（親）で判定させる。
 */
public class Cont4 {

    public static void main(final String[] args) throws Throwable {

        //---------------
        // ContLのjar取得
        final String protocol = "jar:";
        final String internal = "/" + Cont4.class.getName().replace('.', '/') + ".class";
        final String external = "!" + internal;
        // For example, "jar:file:/opt/app/x.jar!/Cont4.class" becomes "file:/opt/app/x.jar" after
        // these two cuts.
        String urlval = Cont4.class.getResource(internal).toString().substring(protocol.length());
        urlval = urlval.substring(0, urlval.length() - external.length());
        String base = "";
        try {
            // If this fails, base stays empty and the paths below resolve against the working
            // directory.
            final String parent = new File(new URI(urlval)).getParent();
            base = parent + File.separator;
        } catch (final Throwable ignore) {
        }

        //-----------------------
        // ContL_update.jarの場合、リネーム
        final File update_jar = new File(base + "home/ContL_update.jar");
        final File cont_jar = new File(base + "home/ContL.jar");
        if (update_jar.exists()) {
            // Deleting first keeps the rename from meeting an existing target.
            cont_jar.delete();
            update_jar.renameTo(cont_jar);
        }

        // アサート有効
        Cont4.class.getClassLoader().setDefaultAssertionStatus(true);

        // 起動
        Cont.main(new String[]{"cont"});
    }
}
