package de.braretix.permission.client.rest;

/** Thrown when a request to the remote just permission service fails. */
public class PermissionRequestFailedExeception extends RuntimeException {

  /** Creates the exception with a message and its cause. */
  public PermissionRequestFailedExeception(String message, Throwable cause) {
    // The cause is kept so the underlying failure stays in the stack trace.
    super(message, cause);
  }
}
