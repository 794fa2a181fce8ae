package de.braretix.permission.client.model;

/** The result of one role check. */
public enum AuthorizationResult {
  /** The role is granted. */
  OK,
  /** The role exists, but is not granted. */
  NOT_ALLOWED,
  /** The role is unknown. */
  NOT_FOUND;

  /** Reads the service's text of a result. */
  public static AuthorizationResult parse(String text) {
    // Only exact constant names are accepted; other text throws IllegalArgumentException, and null
    // throws NullPointerException.
    return valueOf(text);
  }
}
