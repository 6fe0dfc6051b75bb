/*
 * Remembers, per cache name, when that cache was last refreshed, and reports it as expired four
 * hours later. updateCacheExpireTime stamps a time from Utils.getCalendar(), isCacheExpire
 * compares now with that stamp plus the lifetime, and deleteCacheExpireTime drops the stamp.
 */
package ru.cn.api.provider;

import java.util.HashMap;
import java.util.Map;

import ru.cn.utils.Utils;

final class CacheUtils {
  private static Map<CacheName, Long> cacheLiveTimeMap = new HashMap<>();
  private Map<CacheName, Long> cacheMap = new HashMap<>();

  static {
    cacheLiveTimeMap.put(CacheName.channels, 1000 * 60 * 60 * 4L);
    cacheLiveTimeMap.put(CacheName.user_data, 1000 * 60 * 60 * 4L);
    cacheLiveTimeMap.put(CacheName.rubricator, 1000 * 60 * 60 * 4L);
  }

  void deleteCacheExpireTime(CacheName name) {
    cacheMap.remove(name);
  }

  /**
   * A name with no stamp counts as expired; with one, it is expired only when now is strictly
   * after stamp plus lifetime.
   */
  boolean isCacheExpire(CacheName name) {
    boolean expired = true;
    Long curTime = System.currentTimeMillis();
    Long cache = cacheMap.get(name);
    if (cache != null) {
      cache += cacheLiveTimeMap.get(name);
      expired = curTime.compareTo(cache) > 0;
    }
    return expired;
  }

  void updateCacheExpireTime(CacheName name) {
    Long newTime = Utils.getCalendar().getTimeInMillis();
    cacheMap.put(name, newTime);
  }

  enum CacheName {
    user_data,
    channels,
    rubricator
  }
}
