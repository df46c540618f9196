package au.com.obbetix.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Two tiered cache made of an LRU cache and an LFU cache. Items
 * evicted from the LRU cache drop into the LFU cache, and items hit
 * while in the LFU cache are promoted back into the LRU cache.
 * get() returns null for keys that are not in either tier; a new
 * object must be put in with a call to put().
 * 
 */
public class TieredCache<K,V> {
  private static final Logger log = LogManager.getLogger(TieredCache.class);
  
  /**
   * Creates a TieredCache with default lfu(freq)/lru percentages of 0.5 each
   * 
   * @param maxElements
   */
  public TieredCache(int maxElements){
    // The odd slot goes to the LFU tier: 5 elements gives LRU 2 and LFU 3.
    lru = new LRUCache<K, V>((int) Math.floor(maxElements/2f), this);
    lfu = new LFUCache<K, V>((int) Math.ceil(maxElements/2f), this);
  }
  
  /**
   * Creates a TieredCache with the lfu and lru, one for high end weighted frequency hits and 
   * one for small concentrated clusters of vastly repeated items (lru), and one that is lfu based 
   * which may contain interesting pieces of data that occur often and frequently
   * 
   * @param maxElementsLRUCache
   * @param maxElementsLFUCache
   */
  public TieredCache(int maxElementsLRUCache, int maxElementsLFUCache){
    lru = new LRUCache<K, V>(maxElementsLRUCache, this);
    lfu = new LFUCache<K, V>(maxElementsLFUCache, this);
  }
    
  /**
   * @param key
   * @return the cached object. Object may be null if it was never
   * put in the cache, or it has been evicted from the cache. 
   */
  public V get(K key){
    return get(key, false);
  }
  
  /**
   * @param key
   * @param quiet 
   * @return the cached object. Object may be null if it was never
   * put in the cache, or it has been evicted from the cache. 
   * If <b>quiet</b> is true the hit count and frequency of
   * the object will not be incremented.
   */
  public V get(K key, boolean quiet){
    // The write lock, because a get reorders the access-ordered LRU tier.
    Lock lock = cacheLock.writeLock();
    try { 
      lock.lock();
      
      ItemWrapper<K, V> item = null;
      boolean isLRUItem=true;
      
      // The LRU tier is checked first; the LFU tier is only consulted on a miss there.
      item=lru.get(key);
      if (item==null){
        item=lfu.get(key);
        isLRUItem=false;
      }
      
      // Misses return null without queuing any statistics work.
      if (item == null) return null;
      else {
        if (!quiet){
          final ItemWrapper<K, V> pItem = item;
          // Only items found in the LFU tier are candidates for promotion.
          final boolean promote = !isLRUItem;

          // Statistics are updated on the single worker thread, which takes the write lock once
          // this get has released it.
          promotionService.submit(new Runnable(){
            @Override
            public void run(){
              updateItemStatistics(pItem, promote);
            }
          });
        }
      }

      return item.value;
    }
    finally {
      lock.unlock();
    }
  }
  
  /**
   * Updates the hit counts of the item, and promotes it 
   * within the cache if it exists in the LFU cache
   * 
   * @param item
   * @param promoteItem
   */
  private void updateItemStatistics(ItemWrapper<K, V> item, boolean promoteItem){
    
    Lock lock = cacheLock.writeLock();
    try {
      lock.lock();
      // The count is raised even when no promotion happens, so LRU items also accumulate hits.
      item.updateHitCount();
      
      // Put the item into the LRU cache "if" in the LFU cache it will be removed, otherwise it is already in the LRU cache
      // anyway so our value will get overwritten with the promoted one 
      if (promoteItem && lfu.removeItem(item)){
        // This put can push the eldest LRU entry into the LFU tier through removeEldestEntry; that
        // path takes the write lock again, which works because the lock is reentrant.
        lru.put(item.key, item);
      }
    }
    finally {
      lock.unlock();
    }
  }

  /**
   * Adds the mapping to the cache should there currently
   * not be one. If there is one the old element is returned 
   * and the new one replaced.
   * 
   * @param key
   * @param value
   * @return if there was previously an object associated with the key the old
   * object is returned, null otherwise.
   */
  public V put(K key, V value){
    return put(key, value, null);
  }

  /**
   * Adds the mapping to the cache should there currently
   * not be one. If there is one the old element is returned 
   * and the new one replaced.
   * 
   * @param key
   * @param value
   * @return if there was previously an object associated with the key the old
   * object is returned, null otherwise.
   */
  public V put(K key, V value, HitCountNotifier hitNotifier){
    Lock lock = cacheLock.writeLock();
    
    try {
      lock.lock();

      ItemWrapper<K, V> oldItem = null;
      // A fresh wrapper starts at zero hits, so replacing a key's value also resets its hit count.
      ItemWrapper<K, V> item = new ItemWrapper<K, V>(key, value);
      // The notifier is attached to the new wrapper before it enters the cache, so no hit is
      // reported against an unlisted item.
      if (hitNotifier != null)
        hitNotifier.addHitCountNotificationLister(item);
      
      // New and replaced entries always enter the LRU tier, and an older wrapper of the key leaves
      // the LFU tier, so neither a remove nor a pending promotion brings its old value back.
      oldItem = lru.put(key, item);
      lfu.removeItem(item);
      
      return oldItem==null?null:oldItem.value;
    }
    finally {
      lock.unlock();
    }
  }
  
  /**
   * Will add a hitCountListener to the items registered in the client cache.
   * 
   * @param key
   * @param hitNotifier
   */
  public void addHitCountNotifier(K key, HitCountNotifier hitNotifier){
    if (hitNotifier == null) return;
    // The write lock, because the LRU lookup reorders that tier.
    Lock lock = cacheLock.writeLock();
    
    try {
      lock.lock();

      // Only the notifier and the LRU order are changed here; the cache contents are not modified.
      ItemWrapper<K, V> item = lru.get(key);
      
      if (item == null ){
        item = lfu.get(key);
      }
      
      if (item != null){
        if (log.isDebugEnabled()) log.debug("Adding Hit Count Notification Listener to hitNotifier for key: " + key);
        hitNotifier.addHitCountNotificationLister(item);
      }
      else {
        if (log.isDebugEnabled()) log.debug("Failed to add a hit count notification listener for key : " + key);
      }
    }
    finally {
      lock.unlock();
    }
  }
  
  /**
   * Will remove a HitCountListener forthe associated item. If the
   * item doesn't exist in the cache the listener will not be removed
   * from the collection
   * 
   * @param key
   * @param hitNotifier
   */
  public void removeHitCountNotifier(K key, HitCountNotifier hitNotifier){
    if (hitNotifier == null) return;
    Lock lock = cacheLock.writeLock();
    
    try {
      lock.lock();

      ItemWrapper<K, V> item = lru.get(key);
      
      if (item == null ){
        item = lfu.get(key);
      }
      
      if (item != null){
        if (log.isDebugEnabled()) log.debug("Removing Hit Count Notification Listener to hitNotifier for key: " + key);
        hitNotifier.removeHitCountNotificationLister(item);
      }
      else {
        if (log.isDebugEnabled()) log.debug("Failed to remove a hit count notification listener for key : " + key);
      }
    }
    finally {
      lock.unlock();
    }
  }

  /**
   * Removes the value associated with the key
   * from the cache.
   * 
   * @param key
   */
  public void remove(K key){
    Lock lock = cacheLock.writeLock();
    
    try {
      lock.lock();

      // A null return means the key was absent from the LRU tier, so the LFU tier is tried next.
      Object value = lru.remove(key);
      if (value == null){
        // A wrapper with a null value is enough because equality and hashing use only the key.
        lfu.removeItem(new ItemWrapper<K, V>(key, null));
      }
    }
    finally {
      lock.unlock();
    }
  }

  /**
   * Returns a list of all items currently held in both the LRU and LFU caches.
   */
  public List<ItemWrapper<K, V>> getEntrySet(){
    Lock lock = cacheLock.readLock();
    
    try {
      lock.lock();

      // The list is a new copy, but the wrappers in it are the live cached objects.
      List<ItemWrapper<K, V>> list = new ArrayList<ItemWrapper<K, V>>();
      
      if (lru.size() > 0){
        list.addAll(lru.values());
      }
      
      if (lfu.map.size() > 0){
        list.addAll(lfu.map.values());
      }
      
      return list;
    }
    finally {
      lock.unlock();
    }
  }
  
  /**
   * Called when an item is evicted from one of the caches. Items
   * dropped from the LRU cache are moved into the LFU cache.
   */
  void notifyElementEvicted(final ItemWrapper<K, V> item, boolean fromLRUCache){
    if (log.isDebugEnabled()){
      if (fromLRUCache){
        log.debug("Item dropped from LRU cache to LFU Cache: " + item);
      }
      else { 
        log.debug("Item Evicted: " + item);
      }
    }
    
    // Only LRU evictions move down a tier; items evicted from the LFU tier are dropped after
    // logging.
    if (fromLRUCache){
      // Add this item into the LFU, if it gets consistently popular enough it'll be promoted back into the LRU
      Lock lock = cacheLock.writeLock();
      
      try {
        lock.lock();
        // This may first evict the least-hit LFU item to make room.
        lfu.put(item.key, item);
      }
      finally {
        lock.unlock();
      }
    }
  }
  
  // Hit statistics are updated asynchronously, on a worker thread that ends after a second idle
  private ThreadPoolExecutor promotionService = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
  {
    promotionService.allowCoreThreadTimeOut(true);
  }
  private ReentrantReadWriteLock cacheLock = new ReentrantReadWriteLock(); 
  
  /** LRU Cache */
  private LRUCache<K, V> lru;
  /** LFU Cache */
  private LFUCache<K, V> lfu;
  
  /**
   * LRU Cache that when an element is evicted is passed over to the
   * client cache to determine what to do with it.
   */
  private static class LRUCache<K,V> extends LinkedHashMap<K, ItemWrapper<K,V>> {
    private static final long serialVersionUID = 1L;

    /** The maximum number of elements allowed in the cache */
    private int maxEntries;
    /** Listener that informs the client that an Item is either being swapped between caches, or evicted */
    private TieredCache<K,V> listener;

    /**
     * Creates an LRUCache with the specified number of elements as the max. 
     * 
     * @param maxEntries 
     * the maximum number of entries this cache will contain
     * before dropping an element.
     */
    public LRUCache(int maxEntries, TieredCache<K,V> listener) {
      // accessOrder true makes every get() move the entry to the recent end, so the eldest entry
      // is always the least recently used. Initial capacity is capped at 16.
      super(maxEntries>16?16:maxEntries, 0.80f, true );
      this.maxEntries = maxEntries;
      this.listener = listener;
    }
    
    @Override
    protected boolean removeEldestEntry(Map.Entry<K,ItemWrapper<K,V>> eldest) {
      // Checked after each insertion, so size exceeds the limit by at most one and exactly one
      // eldest entry goes; the callback runs before the entry leaves this map.
      boolean remove = size() > maxEntries;
      if (remove) listener.notifyElementEvicted(eldest.getValue(), true);
      return remove;
    }
  }
  
  /**
   * LFU Cache that when an element is evicted is passed over to the
   * client cache to determine what to do with it.
   */
  private static class LFUCache<K,V> {

    /** The maximum number of elements allowed in the cache */
    private int maxEntries;
    /** Listener that informs the client that an Item is either being swapped between caches, or evicted */
    private TieredCache<K,V> listener;
    
    /** Holds a reference to the keys and the wrapper value */
    private Map<K,ItemWrapper<K,V>> map;
    private PriorityQueue<ItemWrapper<K,V>> queue;

    /**
     * Creates an LFUCache with the specified number of elements as the max. 
     * 
     * @param maxEntries 
     * the maximum number of entries this cache will contain
     * before dropping an element.
     */
    public LFUCache(int maxEntries, TieredCache<K,V> listener) {
      this.maxEntries = maxEntries;
      this.listener = listener;
      
      // No concurrency required
      map = new HashMap<K, ItemWrapper<K,V>>(maxEntries>16?16:maxEntries);
      
      Comparator<ItemWrapper<K,V>> c = new Comparator<ItemWrapper<K,V>>(){
        @Override
        public int compare(ItemWrapper<K, V> o1, ItemWrapper<K, V> o2) {
          // Ascending hit count, so the queue head is the least-hit item.
          return o1.hitCount - o2.hitCount;
        }
      }; 
      queue = new PriorityQueue<ItemWrapper<K,V>>(maxEntries>16?16:maxEntries, c);
    }
    
    public ItemWrapper<K,V> get(K key){
      return map.get(key);
    }
    
    public ItemWrapper<K,V> put(K key,ItemWrapper<K,V> value){
      // Eviction happens before the add so the tier never holds more than maxEntries.
      checkAndRemoveLeastUsed();
      queue.add(value);
      return map.put(key, value);
    }
    
    /**
     * Removes the item from the PriorityQueue and returns a boolean
     * indicating the item was or wasn't present.
     * 
     * @param item
     * @return true if the item was present in the queue
     */
    public boolean removeItem(ItemWrapper<K,V> item){
      // Both removals match by key only; the result reflects the queue, not the map.
      map.remove(item.key);
      return queue.remove(item);
    }
    
    void checkAndRemoveLeastUsed(){
      // Uses >= because the incoming item is not yet counted.
      if (map.size()>=maxEntries){
        // Hit counts change after items enter the queue, so the least-hit item is looked up now
        // rather than taken from the head.
        ItemWrapper<K,V> item = Collections.min(queue, queue.comparator());
        queue.remove(item);
        map.remove(item.key);
        // Passing false tells the TieredCache not to move the item anywhere.
        listener.notifyElementEvicted(item,false);
      }
    }
  }
  
  public static class ItemWrapper<K,V> implements HitCountNotificationListener{
    private K key;
    private V value;
    
    /** 
     * Represents the number of times the object was accessed. No matter
     * how many times the cache accessed this object, it will be recorded here.
     */
    private int hitCount;
    
    ItemWrapper(K key, V value){
      this.key = key;
      this.value = value;
    }
    
    void updateHitCount(){
      // Saturates at Integer.MAX_VALUE instead of wrapping to negative.
      if (hitCount < Integer.MAX_VALUE) hitCount++;
    }

    public K getKey() {
      return key;
    }

    public V getValue() {
      return value;
    }
    
    public int getHitCount(){
      return hitCount;
    }
    
    @Override
    public void decremenetHitCount(){
      // Never goes below zero.
      if (hitCount > 0) hitCount--;
    }
    
    @Override
    public void incrementHitCount(){
      updateHitCount();
    }
    
    @Override
    public void setHitCount(int hitcount){
      this.hitCount = hitcount;
    }

    @Override
    public int hashCode() {
      // Hash and equality depend only on the key, so value and hit count never affect lookups in
      // the map, queue or listener list.
      final int prime = 31;
      int result = 1;
      result = prime * result + (key == null ? 0 : key.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj){
        return true;
      }
      if (obj == null){
        return false;
      }
      // Exact class match rather than instanceof, so a subclass wrapper never equals a base one.
      if (getClass() != obj.getClass()){
        return false;
      }
      ItemWrapper other = (ItemWrapper) obj;
      if (key == null) {
        if (other.key != null){
          return false;
        }
      } else if (!key.equals(other.key)){
        return false;
      }
      return true;
    }
    
    @Override
    public String toString() {
      return new StringBuilder()
      .append("[")
      .append("Key: ")
      .append(key)
      .append(", Vaulue: ")
      .append(value)
      .append(", Hits: ")
      .append(hitCount)
      .append("]")
      .toString();
    }    
  }
}
