package app.ui;

// Esta clase es una entrada de caché.
// La idea es producir un item con una key, un Objeto al que referencia y un flag de marcado.
final class CacheEntry implements CacheItem {
  // Caché a la que pertenece esta entrada.
  final ItemCache owner;

  // Clave de identificación del item.
  final int key; 

  // Objeto al que referencia la entrada.
  Object value;
  
  // Entrada de caché anterior.
  CacheEntry prev;
    
  // Siguiente entrada de caché.
  CacheEntry next;
  
  // Marca del item; al podar, los items marcados se notifican al listener en lugar de eliminarse.
  boolean flagged;
  
  
  // Construye un item de caché con una referencia a su caché, al item anterior de la queue y una clave.
  CacheEntry(ItemCache owner, int key, Object value, CacheEntry before) {
    // owner lets trim reach the map and listener of the cache that stored this entry.
    this.owner = owner;
    this.key = key;
    this.value = value;
    // before is the current head; next stays null because a new entry becomes the head.
    this.prev = before;
  }

  // Retorna la clave identificativa del item.
  @Override
  public int getKey() {
    return key;
  }
  
  // Retorna el Objeto identificado por esta entrada.
  @Override
  public Object getValue() {
    return value;
  }

  // Recupera la caché a la que pertenece esta entrada.
  final ItemCache getOwner() {
    return owner;
  }
  
}
