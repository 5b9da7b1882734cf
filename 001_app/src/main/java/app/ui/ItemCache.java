package app.ui;

import java.util.Iterator;

// Esta clase es una caché LRU generalista. Permite colocar cualquier objeto identificado por una clave entera, como cualquier caché, y limitar su número usando una cola tipo LRU.
// Además permite marcar items, de forma que al podarlos se notifique a un listener en lugar de eliminarlos.
public final class ItemCache {
  // Caché a donde se conecta esta caché de items
  final NodeQueue cache;
  // Mapa que almacena los items de esta caché por su clave
  private IntTrie map;
  
  // Iterador que se usa para recorrer los items marcados de la caché.
  private Iterator iterator;

  
  // Listener que se usa para detectar las evicciones de items marcados.
  private EvictionListener listener; 
  
  
  // Construye la caché de items. Se necesita otra caché para conectar este objeto y que se responsabilice de limitar su tamaño.
  public ItemCache(NodeQueue cache) {
    // Every ItemCache built on the same NodeQueue synchronizes on it and shares its LRU order, so
    // trim may evict entries that belong to another ItemCache.
    this.cache = cache;
    this.map = new IntTrie();
  }
  
  
  // Registra un listener de evicción, para detectar las evicciones de los elementos marcados.
  // Sólo se permite registrar 1 listener.
  public void setListener(EvictionListener listener) {
    // Locking on the shared queue orders this write with trim, which reads the listener of
    // whichever cache owns the oldest entry. The assert rejects a second or null listener only
    // when assertions are enabled.
    synchronized (cache) {
      assert this.listener == null && listener != null;
      this.listener = listener;
    }
  }
  
  
  
  // Marca un item existente como el más reciente, moviéndolo al principio de la cola.
  // Si el item no existe retorna null.
  private CacheEntry touch(Integer key) {
    // Recupera el nodo correspondiente a la clave si existe.
    CacheEntry ce = (CacheEntry) map.get(key);
    // Si no está cacheado el objeto.
    if (ce == null) { return null; }
    
    // Links run from older to newer: next points toward head, prev toward tail. Only the head has
    // no next, so touching the head changes nothing. Callers must hold the lock on cache.
    if (ce.next != null) {
      // Extrae el nodo de su posición actual en la queue.
      ce.next.prev = ce.prev;
      // No prev means the entry was the tail, so its newer neighbour becomes the new tail.
      if (ce.prev == null) {
        cache.tail = ce.next;
      } else {
        ce.prev.next = ce.next;
      }
      
      // Inserta el nodo al inicio de la queue, como más reciente.
      ce.next = null;
      // cache.head is not null here, since the entry is in the queue and is not the head.
      ce.prev = cache.head;
      cache.head.next = ce;
      cache.head = ce;
    }
    
    // Retorna el item actualizado.
    return ce;
  }
  

  // Añade un item al recipiente de cacheo si no existía. Si existía se marca como más reciente.
  public void put(int key, Object value) { store(Integer.valueOf(key), value, false); }
  
  // Guarda un item marcándolo; al podarse un item marcado se notifica al listener en lugar de eliminarlo.
  public void putFlagged(int key, Object value) { store(Integer.valueOf(key), value, true); }
  

  // Método de caché interno para guardar un valor con la opción de marcar el item opcionalmente.
  private void store(Integer key, Object value, boolean flagged) {
    // Null values are rejected because get and peek use null to mean the key is absent.
    if (value == null) { throw new IllegalArgumentException(); }

    synchronized (cache) {
      // Recupera el item guardado y lo marca como más reciente.
      final CacheEntry item = touch(key);
      
      // Si el item existe se le asigna el nuevo valor.
      if (item != null) {
        // Guarda el valor.
        item.value = value;
        // Sólo admite sustituir el flag con un valor positivo.
        item.flagged |= flagged;
        return;
      }
      
      // Crea el item recién llegado colocando el anterior como cola actual.
      final CacheEntry child = new CacheEntry(this, key, value, cache.head);
      
      // Marca el item si se ha solicitado.
      child.flagged |= flagged;
      
      // Contabiliza el cacheo del item.
      cache.size++;
      
      // Si es el primero cacheado será el head y el tail.
      if (cache.head == null) {
        // A single entry is both head and tail.
        cache.head = child;
        cache.tail = cache.head;
        
      } else {
        // Conecta el recién llegado al principio.
        cache.head.next = child;
        cache.head = child;
      }
      
      // touch returned null, so the key must be absent; a previous mapping here means the map and
      // the queue disagree.
      if (map.put(key, child) != null) { throw new AssertionError(); }
    }
  }


  
  // Recupera un Objeto del gestor caché.
  // Además marca el Objeto recuperado como más reciente.
  public Object get(int key) {
    synchronized (cache) {
      // Recupera el item correspondiente a la clave si existe.
      CacheEntry item = touch(Integer.valueOf(key));
      // Si no está cacheado el Objeto se responde con null; en caso contrario se recupera el Objeto.
      return (item == null) ? null : item.value;
    }
  }
  
  // Recupera un Objeto del gestor caché, pero NO lo marca como más reciente.
  public Object peek(int key) {
    synchronized (cache) {
      // Recupera el item correspondiente a la clave si existe.
      CacheEntry item = (CacheEntry) map.get(key);
      // Si no está cacheado el Objeto se responde con null; en caso contrario se recupera el Objeto.
      return (item == null) ? null : item.value;
    }
  }
  
  
  //Elimina de la cache un Objeto concreto por su clave.
  public void remove(int key) {
    synchronized (cache) {
      // Recupera el item a eliminar pidiéndolo al mapeador
      CacheEntry item = (CacheEntry) map.remove(key);
      // Eliminar el nodo correspondiente al objeto de la caché, si la key existe en la caché.
      if (item != null) { cache.unlinkNode(item); }
    }
  }
  
  
  // Método de uso interno que elimina un item del mapa de búsqueda y de la cola.
  private void removeEntry(CacheEntry item) {
    // Callers hold the lock on cache. The entry must still be mapped under its own key, which the
    // assert checks only when assertions are enabled.
    final CacheEntry removed = (CacheEntry) map.remove(item.key);
    assert item == removed;
    
    // Se elimina el nodo solicitado.
    cache.unlinkNode(item);
  }
  
  
  // Elimina el item más antiguo si es el indicado.
  public boolean evictOldest(CacheItem oldItem) {
    // The listener runs after trim releases the lock, so the tail may have changed meanwhile. The
    // identity check removes the entry only if it is still the oldest; otherwise nothing changes
    // and false is returned.
    synchronized (cache) {
      // Si el objeto a descargar sigue siendo el más antiguo
      if (oldItem == cache.tail) {
        // Elimina el nodo correspondiente al objeto del buffer.
        removeEntry(cache.tail);
        return true;
      }
      
      return false;
    }
  }

  
  // Recupera el siguiente item marcado o null si hemos finalizado la lista.
  // Si no existe iterador o se ha agotado se crea uno nuevo.
  public CacheItem nextItem() {
    // Flags are cleared as items are returned, so each flagged item is yielded once until flagged
    // again. When the current pass is exhausted a fresh pass starts, and null means that pass
    // found no flagged item.
    synchronized (cache) {
      // Si existe el iterador intenta avanzarlo.
      if (iterator != null) {
        final CacheItem item = advanceIterator();
        if (item != null) { return item; }
      }
      
      // Recrea el iterador desde el principio.
      iterator = map.iterator();
      return advanceIterator();
    }
  }

  // Avanza hasta el siguiente item marcado, desmarcándolo.
  private CacheEntry advanceIterator() {
    // Avanza saltando los items no marcados
    while (iterator.hasNext()) {
      final CacheEntry item = (CacheEntry) iterator.next();
      if (item.flagged) {
        // Lo limpia para el siguiente uso.
        item.flagged = false;
        return item;
      }
    }
    
    // Ha terminado el iterador al haber avanzado todos.
    iterator = null;
    return null;
  }

  
  // Efectúa una poda sobre la caché limitando el número de elementos en el nivel que se haya determinado para la caché.
  public void trim() {
    // The lock is taken per step and released before the listener call, so other threads can use
    // the queue between evictions.
    while (true) {
      final CacheEntry lia;
      final ItemCache parent;
      synchronized (cache) {
        // Repite hasta que la cola permita terminar la poda.
        if (cache.tryClaim(this)) { return; }
        lia = cache.tail;
        // The oldest entry may belong to another ItemCache sharing the queue, so that cache's map,
        // flag and listener are used, not this one's.
        parent = lia.getOwner();
        // Unflagged entries, and flagged ones whose cache has no listener, are removed at once. A
        // flagged entry stays in the queue and goes to the listener, which can drop it through
        // evictOldest.
        if (!lia.flagged || parent.listener == null) {
          // Elimina el más antiguo item.
          parent.removeEntry(lia);
          continue;
        }
      }
      // Los items marcados se comunican al listener de su caché, fuera del bloqueo.
      parent.listener.onEvicted(lia);
    }
  }
  
  
  // Limpia la caché de items eliminando efectivamente la referencia a los objetos.
  // Todos los objetos cacheados serán eliminados, incluso los marcados.
  public void clear() {
    // Only entries in this cache's map are unlinked; entries of other caches on the same queue
    // stay. iter.remove keeps the map consistent during the walk.
    synchronized (cache) {
      // Recorre el mapa y elimina a todos los nodos.
      final Iterator iter = map.iterator();
      while (iter.hasNext()) {
        final CacheEntry item = (CacheEntry) iter.next();

        // Extrae el nodo de la cola.
        cache.unlinkNode(item);
        
        // Lo retira asimismo del mapa de búsqueda.
        iter.remove();
      }
    }
  }
  
}
