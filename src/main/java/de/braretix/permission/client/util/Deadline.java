package de.braretix.permission.client.util;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.function.Function;

/** The instant by which a wait must end. */
public record Deadline(Instant instant) {

  /**
   * Calls the function with the milliseconds left and returns its result, or empty when no time
   * is left.
   */
  public <T> Optional<T> withTimeLeft(Clock clock, Function<Long, T> function) {
    // This is negative once the instant has passed, and toMillis truncates, so less than a
    // millisecond left counts as none.
    long millisLeft = Duration.between(clock.instant(), instant).toMillis();
    // A null result from the function also gives empty.
    return millisLeft > 0 ? Optional.ofNullable(function.apply(millisLeft)) : Optional.empty();
  }
}
