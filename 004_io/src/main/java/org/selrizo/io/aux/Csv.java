/*
 * Settings for reading delimited text that can be bound from JSON. They default to a comma
 * delimiter, double-quote quoting and the platform's default charset, and asTable applies them to
 * a stream, reading its header at once.
 */
package org.selrizo.io.aux;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.InputStream;
import java.nio.charset.Charset;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.experimental.Accessors;

@Data
@Accessors(fluent = true)
@AllArgsConstructor(staticName = "csv")
@NoArgsConstructor(staticName = "csv")
public class Csv
{
  @JsonProperty
  private char delimiter = ',';

  @JsonProperty
  @NonNull
  private String encoding = Charset.defaultCharset().name();

  @JsonProperty
  private char quote = '"';

  public Table asTable(InputStream stream)
  {
    return new Table(this, stream);
  }
}
