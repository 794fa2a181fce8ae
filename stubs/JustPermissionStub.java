/*
 * Serves the connector's endpoints over HTTP on the loopback address, answering from a JSON data
 * file read once at start. /heartbeat answers 200 with no body for any method; the other known
 * paths answer JSON, a runtime failure while answering gives 400 and an unknown path 404. Role
 * checks follow grants through other roles, with a seen set stopping cycles.
 */
import static com.google.common.collect.ImmutableMap.toImmutableMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

import tools.jackson.databind.ObjectMapper;

/**
 * Stand-in for the remote Just Permission service, which cannot be had here: a small HTTP server
 * on localhost that answers the connector's calls from a JSON data file.
 *
 * <p>Arguments: [port, default 8089] [data file, default stubs/permissions.json].
 */
public final class JustPermissionStub {
  private static final ObjectMapper MAPPER = new ObjectMapper();

  /** The data file: what each role grants, who may see each asset, the offsets consumed. */
  record Data(
      Map<String, Set<String>> grants,
      Map<String, Set<String>> visibility,
      Map<String, Long> offsets) {}

  /** The body of /has and /have. */
  record RoleQuery(List<String> rolesToResolve, List<String> userRoles) {}

  /** The body of /consumerOffsets/waitFor. */
  record OffsetQuery(Map<String, Long> offsets, long timeout) {}

  private final Data _data;
  private final Set<String> _knownRoles = new HashSet<>();

  private JustPermissionStub(Data data) {
    _data = data;
    _knownRoles.addAll(data.grants().keySet());
    Stream.concat(data.grants().values().stream(), data.visibility().values().stream())
        .forEach(_knownRoles::addAll);
  }

  /** Starts the stub. */
  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
    File dataFile = new File(args.length > 1 ? args[1] : "stubs/permissions.json");
    JustPermissionStub stub = new JustPermissionStub(MAPPER.readValue(dataFile, Data.class));
    HttpServer server =
        HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", stub::handle);
    server.start();
    System.out.println("Just Permission stub on http://localhost:" + port + ", data " + dataFile);
  }

  private void handle(HttpExchange exchange) throws IOException {
    try (exchange) {
      String path = exchange.getRequestURI().getPath();
      if (path.equals("/heartbeat")) {
        exchange.sendResponseHeaders(200, -1);
        return;
      }
      Object answer;
      try {
        answer = answer(path, exchange.getRequestBody());
      } catch (RuntimeException e) {
        exchange.sendResponseHeaders(400, -1);
        return;
      }
      if (answer == null) {
        exchange.sendResponseHeaders(404, -1);
        return;
      }
      byte[] bytes = MAPPER.writeValueAsBytes(answer);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(200, bytes.length);
      exchange.getResponseBody().write(bytes);
    }
  }

  private Object answer(String path, InputStream body) {
    return switch (path) {
      case "/has" -> {
        RoleQuery query = MAPPER.readValue(body, RoleQuery.class);
        yield results(query.rolesToResolve(), query.userRoles());
      }
      case "/have" -> {
        RoleQuery query = MAPPER.readValue(body, RoleQuery.class);
        yield toMap(query.userRoles(), user -> results(query.rolesToResolve(), List.of(user)));
      }
      case "/searchRoles" ->
          toMap(
              List.of(MAPPER.readValue(body, String[].class)),
              action ->
                  _data.grants().keySet().stream()
                      .filter(role -> !role.equals(action) && grants(role, action, new HashSet<>()))
                      .toList());
      case "/visibility" ->
          toMap(
              List.of(MAPPER.readValue(body, String[].class)),
              id -> _data.visibility().getOrDefault(id, Set.of()));
      case "/consumerOffsets/waitFor" ->
          MAPPER.readValue(body, OffsetQuery.class).offsets().entrySet().stream()
              .allMatch(e -> _data.offsets().getOrDefault(e.getKey(), -1L) >= e.getValue());
      default -> null;
    };
  }

  private Map<String, String> results(List<String> rolesToResolve, List<String> userRoles) {
    return toMap(
        rolesToResolve,
        role ->
            userRoles.stream().anyMatch(user -> grants(user, role, new HashSet<>()))
                ? "OK"
                : _knownRoles.contains(role) ? "NOT_ALLOWED" : "NOT_FOUND");
  }

  /** Returns whether the role is the wanted one or grants it, directly or through other roles. */
  private boolean grants(String role, String wanted, Set<String> seen) {
    return role.equals(wanted)
        || (seen.add(role)
            && _data.grants().getOrDefault(role, Set.of()).stream()
                .anyMatch(granted -> grants(granted, wanted, seen)));
  }

  private static <V> Map<String, V> toMap(List<String> keys, Function<String, V> value) {
    return keys.stream().distinct().collect(toImmutableMap(Function.identity(), value));
  }
}
