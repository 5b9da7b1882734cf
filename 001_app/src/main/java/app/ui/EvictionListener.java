package app.ui;

// Esta interfaz define el listener que recibe los items marcados que se van a evictar.
public interface EvictionListener {
  
  // Este método se invoca para comunicar la evicción de un item.
  public void onEvicted(CacheItem item);
  
}
