package de.braretix.permission.client;

import de.braretix.permission.client.util.Deadline;

import java.util.Map;

/** Checks whether the remote service has consumed given offsets. */
public interface PermissionOffsetChecker {

  /**
   * Waits until the service has consumed the given offsets, or the deadline has passed.
   *
   * @param offsets the offset to be consumed per key
   * @param deadline the instant by which the wait must end
   * @return true iff all offsets were consumed in time
   */
  boolean waitForOffsets(Map<String, Long> offsets, Deadline deadline);
}
