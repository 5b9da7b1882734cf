/*
 * Base field check: verifyInput must be overridden before use.
 */
package app.ui;

public class FieldVerifier {
   public boolean verify(boolean check) {
      return check ? this.verifyInput() : true;
   }

   public boolean verifyInput() {
      throw new AssertionError();
   }
}
