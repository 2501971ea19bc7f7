/*
 * Converts sources of the type reported by type() into an RDF model.
 */
package org.selrizo.io.transforms;

import com.hp.hpl.jena.rdf.model.Model;

public interface RawTransform<T>
{
  Class<T> type();

  Model triplify(T source) throws Exception;
}
