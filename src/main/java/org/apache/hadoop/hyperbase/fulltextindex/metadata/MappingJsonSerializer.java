package org.apache.hadoop.hyperbase.fulltextindex.metadata;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;

public class MappingJsonSerializer extends JsonSerializer<Mapping> {
  @Override
  public void serialize(Mapping mapping, JsonGenerator jgen, SerializerProvider provider)
      throws IOException {
    // describe writes bare fields, so the braces of the object are written here.
    jgen.writeStartObject();
    mapping.describe(jgen);
    jgen.writeEndObject();
  }
}
