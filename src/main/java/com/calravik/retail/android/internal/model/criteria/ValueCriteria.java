/*
 * Adds a typed payload to the enabled flag, message and code kept by Criteria, and widens equality
 * and hashing to cover it.
 */
package com.calravik.retail.android.internal.model.criteria;

import com.calravik.retail.android.internal.util.Option;

public final class ValueCriteria<T> extends Criteria {
  private final Option<T> payload;

  public ValueCriteria(boolean enabled, Option<T> payload, Option<String> message,
      Option<String> code) {
    super(enabled, message, code);
    this.payload = payload;
  }

  /** The payload for this criteria. */
  public final Option<T> getPayload() {
    return payload;
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) return true;
    // The class check means a ValueCriteria never equals a plain Criteria or any other subclass,
    // whatever its fields hold.
    if (o == null || getClass() != o.getClass()) return false;
    // The parent compares enabled, message and code. Only payload is left to check here.
    if (!super.equals(o)) return false;

    ValueCriteria<?> that = (ValueCriteria<?>) o;

    // Two null payloads count as equal; otherwise the payload's own equals decides.
    if (payload != null ? !payload.equals(that.payload) : that.payload != null) return false;

    return true;
  }

  @Override
  public final int hashCode() {
    // Starts from the parent's hash and folds in payload the same way, with null adding 0. Enabled
    // with everything null gives 961, then 31 * 961 = 29791.
    int result = super.hashCode();
    result = 31 * result + (payload != null ? payload.hashCode() : 0);
    return result;
  }
}
