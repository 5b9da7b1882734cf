package app.ui;

/**
 * Help manual of the administration program: the administration section of the Cont4 manual,
 * with its page "cont/administracion" as the index.
 */
public class DefaultSecurityPolicy extends HelpManual
{
   public DefaultSecurityPolicy()
   {
      super(false);
      addAdministration(null);
   }
}
