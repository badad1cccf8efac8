/*
 * Jackson calls this to rebuild a Mapping. The parser's codec reads the whole JSON object as a
 * tree, and Mapping.fromJson builds the mapping from that tree.
 */
package org.apache.hadoop.hyperbase.fulltextindex.metadata;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;

public class MappingJsonDeserializer extends JsonDeserializer<Mapping> {
  @Override
  public Mapping deserialize(JsonParser jp, DeserializationContext context) throws IOException {
    // An empty object deserializes to null.
    JsonNode node = jp.getCodec().readTree(jp);
    return Mapping.fromJson(node);
  }
}
