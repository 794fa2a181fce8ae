/*
 * Answers permission questions by posting role strings or item ids as JSON to a remote service's
 * /has, /have, /searchRoles and /visibility endpoints, and maps the JSON object reply back by
 * those same strings. Keys missing from a reply become NOT_FOUND or no entries. haveRoles splits
 * the users into batches so that users times roles per request stays near a fixed budget, and
 * gathers every batch into one table. A RuntimeException is logged and gives an empty result,
 * except in visibility, which rethrows it wrapped, and in heartbeat and waitForOffsets, which
 * return false. The clock is read only by waitForOffsets, for its deadline.
 */
package de.braretix.permission.client.rest;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.ImmutableTable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Streams;

import de.braretix.permission.client.PermissionOffsetChecker;
import de.braretix.permission.client.model.AuthorizationResult;
import de.braretix.permission.client.model.Role;
import de.braretix.permission.client.util.Deadline;

import java.time.Clock;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.web.client.RestClient;

import tools.jackson.databind.JsonNode;

/** Service that queries a remote just permission service for configured access information. */
public class JustPermissionRequestConnector implements PermissionRequestConnector, PermissionOffsetChecker {
  private static final Logger LOG = LoggerFactory.getLogger(JustPermissionRequestConnector.class);

  /**
   * Batching limits for haveRoles: at most 500 users per request, with users times roles kept near
   * 5,000 by usersPerRequest.
   */
  private static final int MAX_USERS_PER_REQUEST = 500;
  private static final int MAX_RESOLUTIONS_PER_REQUEST = 5_000;
  /**
   * Every remote call goes through this client, so each uri below is relative to the base URL set
   * in the public constructor.
   */
  private final RestClient _mtlsRestClient;
  /**
   * Passed to Deadline.withTimeLeft in waitForOffsets.
   */
  private final Clock _clock;

  /** Creates a connector with default settings. */
  @Autowired
  public JustPermissionRequestConnector(
      RestClient.Builder restClientBuilder,
      @Value("${just.permission.api.url}") String permissionApiUrl) {
    // Builds the client from the injected builder with the base URL from just.permission.api.url,
    // and uses the system clock.
    this(restClientBuilder.baseUrl(permissionApiUrl).build(), Clock.systemDefaultZone());
  }

  /** Creates a connector with extended settings. */
  @VisibleForTesting
  JustPermissionRequestConnector(RestClient restClient, Clock clock) {
    _mtlsRestClient = restClient;
    _clock = clock;
  }

  /**
   * Returns how many users to pass in one request of {@link #haveRoles(Iterable,
   * Iterable)}.
   */
  @VisibleForTesting
  static int usersPerRequest(int roleCount) {
    // Divides the budget by the role count and clamps the result to 1..500, for example 20 roles
    // gives 250, 3 roles gives 1666 clamped to 500, 6000 roles gives 0 raised to 1, and 0 roles is
    // treated as 1 and gives 500.
    return Math.clamp(
        MAX_RESOLUTIONS_PER_REQUEST / Math.max(1, roleCount), 1, MAX_USERS_PER_REQUEST);
  }

  @Override
  public ImmutableMap<Role, AuthorizationResult> hasRoles(
      Iterable<Role> rolesToResolve, Iterable<Role> userRoles) {
    // With no roles to resolve it returns without a request, while an empty userRoles is still
    // sent.
    if (Iterables.isEmpty(rolesToResolve)) {
      return ImmutableMap.of();
    }
    try {
      // Both sides go out as sets of role strings, so duplicates collapse in the request.
      ImmutableMap<String, ?> requestBody =
          ImmutableMap.of(
              "rolesToResolve",
              Streams.stream(rolesToResolve)
                  .map(Role::asString)
                  .collect(ImmutableSet.toImmutableSet()),
              "userRoles",
              Streams.stream(userRoles)
                  .map(Role::asString)
                  .collect(ImmutableSet.toImmutableSet()));
      // On a 400 the status handler logs the request URL, and the reply is read as a JSON tree.
      JsonNode body =
          _mtlsRestClient
              .post()
              .uri("/has")
              .body(requestBody)
              .retrieve()
              .onStatus(
                  HttpStatus.BAD_REQUEST::equals,
                  (request, response) -> LOG.error(request.getURI().toURL().toExternalForm()))
              .body(JsonNode.class);
      // A null body becomes an exception, which the catch below logs before it returns an empty
      // map.
      if (body == null) {
        throw new IllegalArgumentException("body can't be null");
      }

      // Keys are the distinct requested roles, looked up by their string form, for example
      // requesting A and B with reply {"A": ...} parses A's text and maps B to NOT_FOUND.
      return Streams.stream(rolesToResolve)
          .distinct()
          .collect(
              ImmutableMap.toImmutableMap(
                  Function.identity(),
                  role ->
                      Optional.ofNullable(body.get(role.asString()))
                          .map(JsonNode::asText)
                          .map(AuthorizationResult::parse)
                          .orElse(AuthorizationResult.NOT_FOUND)));
    } catch (RuntimeException re) {
      // Any runtime failure yields an empty map, so filterRoles then reports no roles and hasRole
      // falls back to NOT_ALLOWED.
      LOG.error("Just-Permission REST request filterRoles could not be executed", re);
      return ImmutableMap.of();
    }
  }

  @Override
  public ImmutableTable<Role, Role, AuthorizationResult> haveRoles(
      Iterable<Role> apiRoles, Iterable<Role> users) {
    // Copying into sets removes duplicates and fixes the order used for both the requests and the
    // result.
    ImmutableSet<Role> rolesToResolve = ImmutableSet.copyOf(apiRoles);
    ImmutableSet<Role> userRoles = ImmutableSet.copyOf(users);
    // If either side is empty, no request is made.
    if (rolesToResolve.isEmpty() || userRoles.isEmpty()) {
      return ImmutableTable.of();
    }
    try {
      // Each cell is put only once because users are distinct across batches, and
      // ImmutableTable.Builder rejects duplicate cells at build time.
      ImmutableTable.Builder<Role, Role, AuthorizationResult> result = ImmutableTable.builder();
      // Users are split into consecutive chunks, for example 1,200 users with 10 roles gives a
      // chunk size of 500, so three requests of 500, 500 and 200 users.
      for (List<Role> batch :
          Iterables.partition(userRoles, usersPerRequest(rolesToResolve.size()))) {
        haveRolesOfBatch(rolesToResolve, batch, result);
      }
      return result.build();
    } catch (RuntimeException re) {
      // If one batch fails, the results of earlier batches are dropped too and the whole call
      // returns an empty table.
      LOG.error("Just-Permission REST request haveRoles could not be executed", re);
      return ImmutableTable.of();
    }
  }

  /**
   * Posts one batch to /have and adds a cell for each user in the batch and each requested role,
   * leaving failures to haveRoles.
   */
  private void haveRolesOfBatch(
      Set<Role> rolesToResolve,
      List<Role> users,
      ImmutableTable.Builder<Role, Role, AuthorizationResult> result) {
    ImmutableMap<String, ?> requestBody =
        ImmutableMap.of(
            "rolesToResolve",
            rolesToResolve.stream().map(Role::asString).collect(ImmutableSet.toImmutableSet()),
            "userRoles",
            users.stream().map(Role::asString).collect(ImmutableSet.toImmutableSet()));
    JsonNode body =
        _mtlsRestClient
            .post()
            .uri("/have")
            .body(requestBody)
            .retrieve()
            .onStatus(
                HttpStatus.BAD_REQUEST::equals,
                (request, response) -> LOG.error(request.getURI().toURL().toExternalForm()))
            .body(JsonNode.class);
    if (body == null) {
      throw new IllegalArgumentException("body can't be null");
    }

    for (Role user : users) {
      // The reply is read as an object keyed by user string, each value keyed by role string, and
      // a missing user or role gives NOT_FOUND.
      JsonNode resultsOfUser = body.get(user.asString());
      for (Role role : rolesToResolve) {
        result.put(
            user,
            role,
            Optional.ofNullable(resultsOfUser)
                .map(r -> r.get(role.asString()))
                .map(JsonNode::asText)
                .map(AuthorizationResult::parse)
                .orElse(AuthorizationResult.NOT_FOUND));
      }
    }
  }

  @Override
  public ImmutableSetMultimap<Role, Role> searchRoles(Iterable<Role> roles) {
    if (Iterables.isEmpty(roles)) {
      return ImmutableSetMultimap.of();
    }
    try {
      // Sent as a plain JSON array of distinct role strings.
      String[] requestBody =
          Streams.stream(roles).distinct().map(Role::asString).toArray(String[]::new);
      JsonNode body =
          _mtlsRestClient
              .post()
              .uri("/searchRoles")
              .body(requestBody)
              .retrieve()
              .body(JsonNode.class);

      // A reply that is not an object is treated as no matches rather than as an error.
      if (body == null || !body.isObject()) {
        return ImmutableSetMultimap.of();
      }

      // Each distinct role maps to the role strings under its key, which may be one string or an
      // array, for example {"a": ["x", "y"], "b": "z"} gives a to x, a to y and b to z.
      return Streams.stream(roles)
          .distinct()
          .collect(
              ImmutableSetMultimap.flatteningToImmutableSetMultimap(
                  Function.identity(),
                  r -> JsonUtil.stringArrayLikeAsStream(body.get(r.asString())).map(Role::create)));
    } catch (RuntimeException re) {
      // Failures give an empty multimap, so searchRoles(Role) returns an empty set.
      LOG.error("Just-Permission REST request searchRoles could not be executed", re);
      return ImmutableSetMultimap.of();
    }
  }

  @Override
  public ImmutableSetMultimap<String, Role> visibility(Iterable<String> itemIds)
      throws PermissionRequestFailedExeception {
    if (Iterables.isEmpty(itemIds)) {
      return ImmutableSetMultimap.of();
    }
    try {
      // The distinct ids serve as both the request body and the lookup order for the reply.
      String[] distinctItemIds = Streams.stream(itemIds).distinct().toArray(String[]::new);

      JsonNode body =
          _mtlsRestClient
              .post()
              .uri("/visibility")
              .body(distinctItemIds)
              .retrieve()
              .body(JsonNode.class);

      if (body == null || !body.isObject()) {
        return ImmutableSetMultimap.of();
      }

      // Ids with no key in the reply get no entries, so visibility(String) returns an empty set
      // for them.
      return Stream.of(distinctItemIds)
          .collect(
              ImmutableSetMultimap.flatteningToImmutableSetMultimap(
                  Function.identity(),
                  r -> JsonUtil.stringArrayLikeAsStream(body.get(r)).map(Role::create)));
    } catch (RuntimeException re) {
      // Unlike the other lookups, a failure here propagates, wrapped with its cause, instead of
      // giving an empty result.
      throw new PermissionRequestFailedExeception(
          "Just-Permission REST request visibility could not be executed", re);
    }
  }

  @Override
  public boolean heartbeat() {
    try {
      HttpStatusCode statusCode =
          _mtlsRestClient.get().uri("/heartbeat").retrieve().toBodilessEntity().getStatusCode();
      // Only exactly 200 counts as healthy, while another status or any thrown error returns
      // false.
      return HttpStatus.OK.equals(statusCode);
    } catch (RuntimeException e) {
      return false;
    }
  }

  @Override
  public boolean waitForOffsets(Map<String, Long> offsets, Deadline deadline) {
    // With no offsets there is nothing to wait for, so it succeeds at once without a request.
    if (offsets.isEmpty()) {
      return true;
    }
    try {
      // The call given to withTimeLeft sends the offsets together with the milliseconds it
      // receives as the server-side timeout.
      Optional<Boolean> successful =
          deadline.withTimeLeft(
              _clock,
              remainingMillis ->
                  _mtlsRestClient
                      .post()
                      .uri("/consumerOffsets/waitFor")
                      .body(ImmutableMap.of("offsets", offsets, "timeout", remainingMillis))
                      .retrieve()
                      .body(Boolean.class));
      // Only an Optional holding true succeeds, and any other outcome, including an empty
      // Optional, returns false.
      return Optional.of(true).equals(successful);
    } catch (RuntimeException e) {
      return false;
    }
  }
}
