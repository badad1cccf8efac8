/*
 * A Jackson serializer bound by annotation on HyperbaseTableSchema. describe writes only fields,
 * so the start and end object calls here are what make the output one complete JSON object.
 */
package org.apache.hadoop.hyperbase.metadata.schema.serde;

import java.io.IOException;

import org.apache.hadoop.hyperbase.metadata.schema.HyperbaseTableSchema;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;

public class HyperbaseTableSchemaJsonSerializer extends JsonSerializer<HyperbaseTableSchema> {
  @Override
  public void serialize(HyperbaseTableSchema schema, JsonGenerator jgen,
      SerializerProvider serializerProvider) throws IOException {
    jgen.writeStartObject();
    schema.describe(jgen);
    jgen.writeEndObject();
  }
}
