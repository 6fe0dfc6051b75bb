/*
 * Describes one registry service entry read with Gson and derives its endpoint location from the
 * highest advertised API major version that the client supports for the service type. The first
 * successful getLocation call caches the chosen version. equals and hashCode both build on type,
 * location and contractor id, so they also trigger that choice.
 */
package ru.cn.api.registry;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.cn.api.registry.replies.APIVersion;
import ru.cn.api.registry.replies.Contractor;

public class Service {
  public enum Type {films, iptv, peers, tv_guide, notification, tracking, auth, user_data, media_locator, catalogue, money_miner}

  /**
   * Inclusive major-version ranges per type; types with no entry, such as films, peers or
   * notification, never get a location.
   */
  private static final Map<Type, Range> supportedApiVersions = new HashMap<>();

  static {
    supportedApiVersions.put(Type.iptv, new Range(1, 2));
    supportedApiVersions.put(Type.tv_guide, new Range(2));
    supportedApiVersions.put(Type.auth, new Range(2));
    supportedApiVersions.put(Type.user_data, new Range(1));
    supportedApiVersions.put(Type.media_locator, new Range(1));
    supportedApiVersions.put(Type.catalogue, new Range(1));
    supportedApiVersions.put(Type.tracking, new Range(2));
    supportedApiVersions.put(Type.money_miner, new Range(1));
  }

  @SerializedName("name")
  public String name;
  @SerializedName("type")
  public Type serviceType;
  @SerializedName("apiVersions")
  public List<APIVersion> versions;

  @SerializedName("contractor")
  private Contractor contractor;

  private APIVersion selectedVersion;

  /**
   * Two services match only when type, a non-null location and contractor id (0 when absent) all
   * agree; two distinct services without a location are never equal.
   */
  @Override
  public boolean equals(Object o) {
    if (o == null)
      return false;

    if (this == o)
      return true;

    if (!(o instanceof Service))
      return false;

    Service that = (Service)o;
    String thatLocation = that.getLocation();
    String thisLocation = getLocation();
    long thisContractorId = getContractorId();
    long thatContractorId = that.getContractorId();

    return that.serviceType.equals(this.serviceType) && thisLocation != null
        && thisLocation.equals(thatLocation) && thisContractorId == thatContractorId;
  }

  public long getContractorId() {
    return contractor != null ? contractor.contractorId : 0;
  }

  /**
   * E.g. iptv (range 1 to 2) advertising majors 1, 2 and 3 picks 2; on equal majors the earlier
   * entry wins. When nothing matches, null is returned and the search repeats on the next call.
   */
  public String getLocation() {
    String location = null;

    if (selectedVersion != null)
      location = selectedVersion.location;
    else {
      Range range = supportedApiVersions.get(serviceType);
      if (range != null) {
        // pick the highest supported major version
        for (APIVersion version : versions) {
          if (range.isInRange(version.majorVersion)) {
            if (selectedVersion == null)
              selectedVersion = version;
            else if (version.majorVersion > selectedVersion.majorVersion)
              selectedVersion = version;
          }
        }

        if (selectedVersion != null)
          location = selectedVersion.location;
      }
    }

    return location;
  }

  @Override
  public int hashCode() {
    int hash = serviceType.hashCode();
    hash *= 31;

    String thisLocation = getLocation();
    if (thisLocation != null) {
      hash += thisLocation.hashCode();
      hash *= 31;
    }

    // Compound += narrows the long id into the int hash; an absent contractor adds nothing,
    // matching the 0 that equals uses.
    if(contractor != null)
      hash += contractor.contractorId;

    return hash;
  }

  /**
   * Both bounds are inclusive; the single-argument constructor accepts exactly one version.
   */
  private static final class Range {
    public final int lower;
    public final int upper;

    public Range(int lower, int upper) {
      this.lower = lower;
      this.upper = upper;
    }

    public Range(int version) {
      this(version, version);
    }

    public boolean isInRange(int version) {
      return version >= lower && version <= upper;
    }
  }
}
