package de.braretix.permission.client.rest;

import com.google.common.collect.Streams;

import java.util.Objects;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

import tools.jackson.databind.JsonNode;

/** Helper methods for {@link JsonNode}. */
public final class JsonUtil {

  private JsonUtil() {}

  /** Returns the given json node as string stream. */
  public static Stream<String> stringArrayLikeAsStream(@Nullable JsonNode jsonNode) {
    // Elements that are JSON null or not value nodes, such as nested objects or arrays, are
    // dropped instead of failing the stream.
    return arrayLikeAsStream(jsonNode).map(JsonUtil::valueToString).filter(Objects::nonNull);
  }

  /**
   * Returns the text of the given value node, or null for missing, null or non-value nodes.
   */
  public static @Nullable String valueToString(@Nullable JsonNode node) {
    return (node == null || !node.isValueNode() || node.isNull()) ? null : node.asString();
  }

  /** Returns the given json node as json node stream. */
  public static Stream<JsonNode> arrayLikeAsStream(@Nullable JsonNode jsonNode) {
    if (jsonNode == null) {
      return Stream.of();
    }
    if (jsonNode.isArray()) {
      return Streams.stream(jsonNode);
    }
    // A single non-array node counts as a one-element array, so "x" and ["x"] give the same
    // stream.
    return Stream.of(jsonNode);
  }
}
