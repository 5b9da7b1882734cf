/*
 * Builds a two-column header of code and name and binds it to the filter panel through a
 * CodeNameBinding.
 */
package app.ui;

public class CodeNameHeader extends GridPanel {
	
 final TypeFilterPanel owner;
 final CodeNameBinding binding;
 
 public CodeNameHeader(TypeFilterPanel filter, Application app, int codeWidth, int nameWidth) {
  super(app);
  owner = filter;

  String codeColumnTitle = "";
  // Code title by width: up to 2 it is empty, 3 or 4 gives an abbreviation, 5 or more the full
  // word.
  if (codeWidth > 2) {
   if (codeWidth > 4) {
    codeColumnTitle = "C\u00f3digo";
   } else {
    codeColumnTitle = "C\u00f3d.";
   }
  }
  addTextColumn("CODIGO", codeColumnTitle, codeWidth);
  addWideColumn("NOMBRE", "Nombre", nameWidth);

  binding = new CodeNameBinding(this,filter);
  bind(binding);
 }
}
