package com.calravik.retail.android.internal.model.criteria;

import com.calravik.retail.android.internal.util.Option;

public class Criteria {
  private final boolean enabled;
  private final Option<String> message;
  private final Option<String> code;

  public Criteria(boolean enabled, Option<String> message, Option<String> code) {
    this.enabled = enabled;
    this.message = message;
    this.code = code;
  }

  /** The enabled flag for this criteria. */
  public final boolean getEnabled() {
    return enabled;
  }

  /** The reply's message, if any. */
  public final Option<String> getMessage() {
    return message;
  }

  /** The reply's code, if any. */
  public final Option<String> getCode() {
    return code;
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
    if (code != null ? !code.equals(criteria.code) : criteria.code != null)
      return false;
    if (message != null ? !message.equals(criteria.message) : criteria.message != null)
      return false;

    return true;
  }

  @Override
  public int hashCode() {
    // This hashes the same three fields that equals compares, so equal criteria hash alike.
    // Enabled with both parts null gives 1, then 31, then 961.
    int result = (enabled ? 1 : 0);
    result = 31 * result + (message != null ? message.hashCode() : 0);
    result = 31 * result + (code != null ? code.hashCode() : 0);
    return result;
  }
}
