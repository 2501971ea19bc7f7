/*
 * Immutable pair naming the target endpoint and the label that both names the staged graph and
 * ends its URI; instances come only from the static info factory, which rejects null arguments.
 */
package org.selrizo.io;

import lombok.NonNull;

public class SourceInfo
{
  @NonNull
  private String endpoint;

  @NonNull
  private String label;


  private SourceInfo(@NonNull String endpoint, @NonNull String label)
  {
    if (endpoint == null) throw new IllegalArgumentException("endpoint is null");
    if (label == null) throw new IllegalArgumentException("label is null");

    this.endpoint = endpoint;
    this.label = label;
  }

  public static SourceInfo info(@NonNull String endpoint, @NonNull String label)
  {
    return new SourceInfo(endpoint, label);
  }

  public @NonNull String endpoint()
  {
    return endpoint;
  }

  public @NonNull String label()
  {
    return label;
  }
}
