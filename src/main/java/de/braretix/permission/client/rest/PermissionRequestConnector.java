package de.braretix.permission.client.rest;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.ImmutableTable;
import com.google.common.collect.Maps;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Streams;

import de.braretix.permission.client.model.AuthorizationResult;
import de.braretix.permission.client.model.Role;

import java.util.Set;

/** Service that queries a remote just permission service for configured access information. */
public interface PermissionRequestConnector {

  /**
   * Checks what roles ia given user has.
   *
   * @param apiRoles iterates APIs to be tested
   * @param userRoles roles of the current user
   * @return The given apiRoles that the user has.
   */
  default ImmutableSet<Role> filterRoles(Iterable<Role> apiRoles, Iterable<Role> userRoles) {
    // Only OK results are kept; NOT_FOUND and every other result drop the role.
    ImmutableMap<Role, AuthorizationResult> map = hasRoles(apiRoles, userRoles);
    return ImmutableSet.copyOf(
        Maps.filterValues(map, AuthorizationResult.OK::equals).keySet());
  }

  /**
   * Checks what roles a number of given users has. It's a performance-optimized version of
   * filterRoles if you want to check each user separately.
   *
   * <p>Example: capability: {permit1, permit2} user1: {role1, role2} user: {role1}
   *
   * <p>result: user1: {role1} user2: {}
   *
   * @param rolesPerUser user => apiRoles that user should be checked on, iterates APIs to be tested
   * @return the roles the user has.
   */
  default ImmutableSetMultimap<Role, Role> filterRoles(SetMultimap<Role, Role> rolesPerUser) {
    ImmutableSetMultimap.Builder<Role, Role> results = ImmutableSetMultimap.builder();
    // Each user is checked separately, with only that user as the userRoles.
    rolesPerUser.asMap().forEach(
        (person, actions) ->
            results.putAll(person, filterRoles(actions, ImmutableSet.of(person))));
    return results.build();
  }

  /**
   * Checks whether the given role is found on all given users. Only users with
   * {@link AuthorizationResult#OK} are considered to have the role.
   *
   * @param apiRole the API to be tested
   * @param users user to test
   * @return true iff all given user have the given role.
   */
  default boolean allHaveRole(Role apiRole, Set<Role> users) {
    // This sends one hasRoles call per user and stops at the first user without OK. An empty set
    // gives true.
    for (Role user : users) {
      AuthorizationResult hasRole = hasRoles(ImmutableSet.of(apiRole), ImmutableSet.of(user))
          .get(apiRole);
      // A role missing from the returned map gives null here, which also counts as not having it.
      if (hasRole != AuthorizationResult.OK) {
        return false;
      }
    }
    return true;
  }

  /**
   * Checks what roles the userRoles are.
   *
   * <p>Can be used for performance-optimizations.
   *
   * @param roles the roles to be tested for
   * @param userRoles roles to test against
   * @return the authorization result per given role
   */
  ImmutableMap<Role, AuthorizationResult> hasRoles(Iterable<Role> roles, Iterable<Role> userRoles);

  /**
   * Checks what roles the users have.
   *
   * <p>Can be used for performance-optimizations.
   *
   * @param roles the potential roles of the users
   * @param users roles to test against
   * @return the authorization result per user and role
   */
  default ImmutableTable<Role, Role, AuthorizationResult> haveRoles(
      Iterable<Role> roles, Iterable<Role> users) {
    var result = ImmutableTable.<Role, Role, AuthorizationResult>builder();
    // By default this makes one hasRoles call per distinct user. JustPermissionRequestConnector
    // overrides it with batched requests.
    Streams.stream(users)
        .distinct()
        .forEach(
            user ->
                hasRoles(roles, ImmutableSet.of(user))
                    .forEach((apiRole, authorizationResult) ->
                        result.put(user, apiRole, authorizationResult)));
    return result.build();
  }

  /**
   * Checks whether the given users have the given role.
   *
   * <p>Can be used for performance-optimizations.
   *
   * @param role the potential roles of the users
   * @param users roles to test against
   * @return the authorization result per user
   */
  default ImmutableMap<Role, AuthorizationResult> haveRole(Role role, Iterable<Role> users) {
    ImmutableTable<Role, Role, AuthorizationResult> table = haveRoles(ImmutableSet.of(role), users);
    // The column for the role maps each user to their result.
    return table.column(role);
  }

  /**
   * Checks whether the given userRole has a given role.
   *
   * @param apiRole the role to be tested for
   * @param userRole role to test
   * @return the authorization result, {@link AuthorizationResult#NOT_ALLOWED} if none was returned
   */
  default AuthorizationResult hasRole(Role apiRole, Role userRole) {
    ImmutableMap<Role, AuthorizationResult> has =
        hasRoles(ImmutableSet.of(apiRole), ImmutableSet.of(userRole));
    // A missing entry, for example from an empty map after a failed call, counts as NOT_ALLOWED.
    return has.getOrDefault(apiRole, AuthorizationResult.NOT_ALLOWED);
  }

  /**
   * Returns all possible {@link Role}s for a given action.
   *
   * @return all possible ways to have this action
   */
  default ImmutableSet<Role> searchRoles(Role action) {
    // An ImmutableSetMultimap returns an empty set for an absent key, so this is never null.
    return searchRoles(ImmutableSet.of(action)).get(action);
  }

  /**
   * Returns all possible {@link Role}s for all given action.
   *
   * @return all possible ways to have the given actions
   */
  ImmutableSetMultimap<Role, Role> searchRoles(Iterable<Role> actions);

  /**
   * Returns which roles can see each given asset id.
   *
   * @param assetIds asset to search for
   * @return roles which can see the assetId
   */
  ImmutableSetMultimap<String, Role> visibility(Iterable<String> assetIds);

  /**
   * Returns which roles can see an asset id.
   *
   * @param assetId asset to search for
   * @return roles which are allowed to see the assetId
   */
  default ImmutableSet<Role> visibility(String assetId) {
    // An absent asset id gives an empty set, never null.
    return visibility(ImmutableSet.of(assetId)).get(assetId);
  }

  /**
   * Sends a heartbeat call to the upstream service and returns whether the connection is working.
   *
   * @return true if the connection is working, false if not
   */
  boolean heartbeat();
}
