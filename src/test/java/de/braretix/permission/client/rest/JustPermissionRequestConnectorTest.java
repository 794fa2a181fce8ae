/*
 * Exercises JustPermissionRequestConnector over HTTP without a server: a MockRestServiceServer is
 * bound to the RestClient.Builder that the connector builds its client from, so each request it
 * sends must match an expectation set in the test, and verifyRequests checks after each test that
 * every expected request came. expectPost adds one expectation for a POST with an exact JSON body
 * and a JSON reply. Most tests use the field connector built from the builder and URL. The offset
 * tests build another from a RestClient and the fixed clock, so the milliseconds left are known.
 */
package de.braretix.permission.client.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.client.ExpectedCount.times;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.content;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.method;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withServerError;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;

import de.braretix.permission.client.PermissionOffsetChecker;
import de.braretix.permission.client.model.AuthorizationResult;
import de.braretix.permission.client.model.Role;
import de.braretix.permission.client.util.Deadline;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Map;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.MapPropertySource;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.web.client.RestClient;

class JustPermissionRequestConnectorTest {
  private static final String URL = "http://permission.test";
  private static final Role ADMIN = Role.create("admin");
  private static final Role EDIT = Role.create("edit");
  private static final Role READ = Role.create("read");
  private static final Clock CLOCK = Clock.fixed(Instant.EPOCH, ZoneOffset.UTC);

  private final RestClient.Builder _builder = RestClient.builder();
  /**
   * Declared before the connector on the next line, since field initialisers run in order and the
   * binding to the builder must be in place before the connector builds its client from it.
   */
  private final MockRestServiceServer _server = MockRestServiceServer.bindTo(_builder).build();
  private final JustPermissionRequestConnector _connector =
      new JustPermissionRequestConnector(_builder, URL);

  @AfterEach
  void verifyRequests() {
    // Fails the test if an expected request was never sent; a request with no matching expectation
    // already fails when it is made.
    _server.verify();
  }

  /**
   * The request body is compared as an exact string, so key order and list order in the JSON the
   * connector writes are part of what is checked.
   */
  private void expectPost(String path, String requestBody, String responseBody) {
    _server
        .expect(requestTo(URL + path))
        .andExpect(method(HttpMethod.POST))
        .andExpect(content().string(requestBody))
        .andRespond(withSuccess(responseBody, MediaType.APPLICATION_JSON));
  }

  @EnablePermissionRequestConnector
  static class Host {}

  @Test
  void enableOffersConnectorAsBothInterfaces() {
    // A bare context is used so the URL property and the builder can be registered before refresh
    // creates the beans that need them.
    try (var context = new AnnotationConfigApplicationContext()) {
      // Added first so this value takes precedence over any other source of
      // just.permission.api.url.
      context.getEnvironment().getPropertySources()
          .addFirst(new MapPropertySource("test", Map.of("just.permission.api.url", URL)));
      // Hands the context the builder that is bound to the mock server, so the connector it
      // creates sends its requests there.
      context.registerBean(RestClient.Builder.class, () -> _builder);
      context.register(Host.class);
      context.refresh();
      PermissionRequestConnector connector = context.getBean(PermissionRequestConnector.class);
      // The same bean must answer both interfaces.
      assertSame(connector, context.getBean(PermissionOffsetChecker.class));
      _server.expect(requestTo(URL + "/heartbeat")).andRespond(withSuccess());
      assertTrue(connector.heartbeat());
    }
  }

  @Test
  void hasRolesReadsResultsAndMissingRoleIsNotFound() {
    // Only edit is in the reply; read is absent and must come out as NOT_FOUND rather than be left
    // out of the map.
    expectPost("/has", "{\"rolesToResolve\":[\"edit\",\"read\"],\"userRoles\":[\"admin\"]}",
        "{\"edit\":\"OK\"}");
    assertEquals(
        ImmutableMap.of(EDIT, AuthorizationResult.OK, READ, AuthorizationResult.NOT_FOUND),
        _connector.hasRoles(ImmutableList.of(EDIT, READ), ImmutableSet.of(ADMIN)));
  }

  @Test
  void haveRolesReadsResultPerUser() {
    // The reply is keyed by user and then by role; per user the test expects just the result for
    // edit.
    expectPost("/have", "{\"rolesToResolve\":[\"edit\"],\"userRoles\":[\"admin\",\"read\"]}",
        "{\"admin\":{\"edit\":\"OK\"},\"read\":{\"edit\":\"NOT_ALLOWED\"}}");
    assertEquals(
        ImmutableMap.of(ADMIN, AuthorizationResult.OK, READ, AuthorizationResult.NOT_ALLOWED),
        _connector.haveRole(EDIT, ImmutableList.of(ADMIN, READ)));
  }

  @Test
  void searchRolesReadsRoleOrArrayOfRoles() {
    // EDIT is passed twice but sent once, in first-seen order; a reply value may be one role name
    // or an array, and both end up in the multimap.
    expectPost("/searchRoles", "[\"edit\",\"read\"]",
        "{\"edit\":\"admin\",\"read\":[\"admin\",\"edit\"]}");
    assertEquals(
        ImmutableSetMultimap.of(EDIT, ADMIN, READ, ADMIN, READ, EDIT),
        _connector.searchRoles(ImmutableList.of(EDIT, READ, EDIT)));
  }

  @Test
  void visibilityReadsRolesPerAsset() {
    expectPost("/visibility", "[\"a1\"]", "{\"a1\":[\"read\"]}");
    assertEquals(ImmutableSet.of(READ), _connector.visibility("a1"));
  }

  @Test
  void heartbeatIsTrueOnOkAndFalseOnErrorStatus() {
    _server.expect(requestTo(URL + "/heartbeat")).andExpect(method(HttpMethod.GET))
        .andRespond(withSuccess());
    // The first reply succeeds and gives true; this 500 reply must give false instead of an
    // exception.
    _server.expect(requestTo(URL + "/heartbeat")).andRespond(withServerError());
    assertTrue(_connector.heartbeat());
    assertFalse(_connector.heartbeat());
  }

  @Test
  void waitForOffsetsSendsTimeLeft() {
    // The clock fixed at the epoch and a deadline 5 s after it leave 5000 ms, which must appear as
    // the timeout in the body.
    expectPost("/consumerOffsets/waitFor", "{\"offsets\":{\"orders\":7},\"timeout\":5000}",
        "true");
    // Built from the same bound builder, now with the base URL set, so the mock still sees its
    // requests; this constructor takes the fixed clock.
    var connector = new JustPermissionRequestConnector(_builder.baseUrl(URL).build(), CLOCK);
    assertTrue(
        connector.waitForOffsets(Map.of("orders", 7L), new Deadline(Instant.ofEpochSecond(5))));
  }

  @Test
  void failedRequestsGiveEmptyResultButVisibilityThrows() {
    // Two /has requests are expected: hasRoles with no users still sends one, and hasRole sends
    // the second.
    _server.expect(times(2), requestTo(URL + "/has")).andRespond(withServerError());
    _server.expect(requestTo(URL + "/visibility")).andRespond(withServerError());
    // A failed /has gives an empty map rather than an exception.
    assertEquals(ImmutableMap.of(), _connector.hasRoles(ImmutableSet.of(EDIT), ImmutableSet.of()));
    // A single check whose request fails comes out as NOT_ALLOWED.
    assertEquals(AuthorizationResult.NOT_ALLOWED, _connector.hasRole(EDIT, ADMIN));
    // Unlike the role checks, a failed visibility request throws.
    assertThrows(PermissionRequestFailedExeception.class, () -> _connector.visibility("a1"));
  }

  @Test
  void emptyInputOrNoTimeLeftMakesNoRequest() {
    // No expectations are set, so any request in this test would fail it; empty roles or users
    // must be answered without calling the service.
    assertEquals(ImmutableMap.of(), _connector.hasRoles(ImmutableSet.of(), ImmutableSet.of(ADMIN)));
    assertTrue(_connector.haveRoles(ImmutableSet.of(EDIT), ImmutableSet.of()).isEmpty());
    assertTrue(_connector.searchRoles(ImmutableSet.of()).isEmpty());
    assertTrue(_connector.visibility(ImmutableSet.of()).isEmpty());
    // Nothing to wait for gives true even though the deadline has already passed.
    assertTrue(_connector.waitForOffsets(Map.of(), new Deadline(Instant.EPOCH)));
    var connector = new JustPermissionRequestConnector(_builder.baseUrl(URL).build(), CLOCK);
    // With the clock at the epoch no milliseconds are left, and Deadline.withTimeLeft only calls
    // its function for a positive count, so the test expects false and no request.
    assertFalse(connector.waitForOffsets(Map.of("orders", 7L), new Deadline(Instant.EPOCH)));
  }

  @Test
  void usersAreSentInBatches() {
    // Expected batch sizes: 500 users for no roles, 250 for 20 roles, and still 1 for 10 000
    // roles.
    assertEquals(500, JustPermissionRequestConnector.usersPerRequest(0));
    assertEquals(250, JustPermissionRequestConnector.usersPerRequest(20));
    assertEquals(1, JustPermissionRequestConnector.usersPerRequest(10_000));
    // 501 users with one role must go out as two /have requests.
    _server
        .expect(times(2), requestTo(URL + "/have"))
        .andRespond(withSuccess("{}", MediaType.APPLICATION_JSON));
    var users = IntStream.range(0, 501).mapToObj(i -> Role.create("u" + i)).toList();
    // Both replies are empty, yet all 501 users are in the result, so users missing from a reply
    // still get an entry.
    assertEquals(501, _connector.haveRoles(ImmutableSet.of(EDIT), users).size());
  }
}
