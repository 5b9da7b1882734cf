package app.ui;

// Interfaz de un item de caché: su clave identificativa (key) y el objeto al que referencia (value).
public interface CacheItem {
  
  // Devuelve el valor o Objeto al que referencia.
  public Object getValue();
  
  // Devuelve la clave identificativa de la entrada de caché.
  public int getKey();

}
