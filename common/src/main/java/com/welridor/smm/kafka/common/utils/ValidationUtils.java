/*
 * Argument checks that throw IllegalArgumentException carrying the caller's message.
 */
package com.welridor.smm.kafka.common.utils;

public final class ValidationUtils {
  private ValidationUtils() {
    throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
  }

  /**
   * Counts the non-null entries, and exactly one must be found: (null, x) passes, while (null,
   * null), (x, y) or an empty array throws.
   */
  public static void onlyOneElementIsNotNull(String msg, Object... elements) {
    int count = 0;
    for (Object element : elements) {
      if (element != null) {
        ++count;
      }
    }
    if (count != 1) {
      throw new IllegalArgumentException(msg);
    }
  }

}
