import de.braretix.permission.client.model.Role;
import de.braretix.permission.client.rest.EnablePermissionRequestConnector;
import de.braretix.permission.client.rest.PermissionRequestConnector;

import java.util.Arrays;
import java.util.List;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.web.client.RestClient;

/** Example host: enables the connector in a Spring context and asks about one user role. */
public final class PermissionExample {
  private static final String URL_PROPERTY = "just.permission.api.url";

  /** The host's configuration; it offers the builder that Spring Boot would. */
  @EnablePermissionRequestConnector
  static class Host {
    @Bean
    RestClient.Builder restClientBuilder() {
      return RestClient.builder();
    }
  }

  /** Arguments: a user role, then the roles to check it for. */
  public static void main(String[] args) {
    // Keeps a URL given with -D and otherwise sets the local default, since the Spring environment
    // reads system properties and the connector needs this one.
    System.setProperty(URL_PROPERTY, System.getProperty(URL_PROPERTY, "http://localhost:8089"));
    // Closing the context when main ends also disposes of the connector bean.
    try (var context = new AnnotationConfigApplicationContext(Host.class)) {
      PermissionRequestConnector connector = context.getBean(PermissionRequestConnector.class);
      // With no arguments this throws ArrayIndexOutOfBoundsException; a single argument gives an
      // empty list of roles to check.
      Role user = Role.create(args[0]);
      List<Role> roles = Arrays.stream(args).skip(1).map(Role::create).toList();
      System.out.println("heartbeat: " + connector.heartbeat());
      connector
          .hasRoles(roles, List.of(user))
          .forEach(
              (role, result) ->
                  System.out.println(args[0] + " has " + role.asString() + ": " + result));
      connector
          .searchRoles(roles)
          .asMap()
          .forEach(
              (role, granting) ->
                  System.out.println(
                      role.asString() + " is granted by: "
                          + granting.stream().map(Role::asString).toList()));
    }
  }
}
