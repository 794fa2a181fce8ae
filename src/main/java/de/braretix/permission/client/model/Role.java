package de.braretix.permission.client.model;

/** A role's name as a value; roles are equal by name. */
public record Role(String name) {

  /** Creates the role with the given name. */
  public static Role create(String name) {
    // Nothing is checked, so a null or empty name is kept as it is.
    return new Role(name);
  }

  /** Returns the role's name. */
  public String asString() {
    return name;
  }
}
