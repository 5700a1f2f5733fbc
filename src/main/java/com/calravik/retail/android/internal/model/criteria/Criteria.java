package com.calravik.retail.android.internal.model.criteria;

import com.calravik.retail.android.internal.util.Option;

public class Criteria {
  private final boolean enabled;
  private final Option<String> allowed;
  private final Option<String> excluded;

  public Criteria(boolean enabled, Option<String> allowed, Option<String> excluded) {
    this.enabled = enabled;
    this.allowed = allowed;
    this.excluded = excluded;
  }

  /** The enabled flag for this criteria. */
  public final boolean getEnabled() {
    return enabled;
  }

  /** The allowed pattern */
  public final Option<String> getAllowed() {
    return allowed;
  }

  /** The excluded pattern. */
  public final Option<String> getExcluded() {
    return excluded;
  }

  /**
   * The getClass check means an instance of a subclass, such as ValueCriteria, never equals a
   * plain Criteria. A null field equals only another null field.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Criteria criteria = (Criteria) o;

    if (enabled != criteria.enabled) return false;
    if (excluded != null ? !excluded.equals(criteria.excluded) : criteria.excluded != null)
      return false;
    if (allowed != null ? !allowed.equals(criteria.allowed) : criteria.allowed != null)
      return false;

    return true;
  }

  @Override
  public int hashCode() {
    // This hashes the same three fields that equals compares, so equal criteria hash alike.
    // Enabled with both patterns null gives 1, then 31, then 961.
    int result = (enabled ? 1 : 0);
    result = 31 * result + (allowed != null ? allowed.hashCode() : 0);
    result = 31 * result + (excluded != null ? excluded.hashCode() : 0);
    return result;
  }
}
