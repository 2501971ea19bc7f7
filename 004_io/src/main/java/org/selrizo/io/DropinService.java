/*
 * Turns uploaded contents into an RDF model and stores it as a new named graph on a staging
 * endpoint picked by name. Transformation runs first, so its errors surface even when the endpoint
 * is locked and would refuse the upload.
 */
package org.selrizo.io;

import com.hp.hpl.jena.rdf.model.Model;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.selrizo.common.annotation.Qualifiers;
import org.selrizo.configuration.GraphConfiguration;
import org.selrizo.repo.Endpoint;
import org.selrizo.repo.GenericRepository;

@ApplicationScoped
public class DropinService
{
  private static final String staging_graph_ns = "http://data.staging-graphs.example/graphs/upload/";

  @Qualifiers.Staging
  @Inject
  private GenericRepository repo;

  @Inject
  private Transformer transformer;

  @SuppressWarnings("unchecked")
  public void dropin(SourceInfo info, Object contents)
  {
    Model model = transformer.transform(contents);

    Endpoint ep = repo.endpoints().resolve(info.endpoint());

    if (ep.configuration().locked())
      throw new IllegalArgumentException("cannot upload to "
          + ep.configuration().name() + ", as it is protected");

    // For label sales the graph URI is the upload namespace followed directly by sales, with
    // nothing between them.
    String uri = staging_graph_ns + info.label();

    String label = info.label();

    GraphConfiguration graph = GraphConfiguration.graph(uri).label(label);

    ep.create(graph, model);
  }
}
