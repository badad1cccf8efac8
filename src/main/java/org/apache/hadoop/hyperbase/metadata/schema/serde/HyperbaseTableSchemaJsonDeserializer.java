/*
 * A Jackson deserializer bound by annotation on HyperbaseTableSchema. It reads the whole value as
 * a tree and delegates to fromJson, so an empty object yields null and a malformed one throws
 * IllegalArgumentException.
 */
package org.apache.hadoop.hyperbase.metadata.schema.serde;

import java.io.IOException;

import org.apache.hadoop.hyperbase.metadata.schema.HyperbaseTableSchema;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;

public class HyperbaseTableSchemaJsonDeserializer extends JsonDeserializer<HyperbaseTableSchema> {
  @Override
  public HyperbaseTableSchema deserialize(JsonParser jp, DeserializationContext deserializationContext)
      throws IOException {
    JsonNode node = jp.getCodec().readTree(jp);
    return HyperbaseTableSchema.fromJson(node);

  }
}
