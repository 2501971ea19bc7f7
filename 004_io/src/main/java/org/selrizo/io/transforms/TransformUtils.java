/*
 * Helpers for building triples, where every subject, object and predicate IRI is the pseudo
 * namespace plus a name. mintFor gives the same IRI for the same name, while mintA appends a
 * random UUID so that each call differs; for example, mintA("row") yields s:r/row/ followed by a
 * UUID.
 */
package org.selrizo.io.transforms;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;

import java.util.UUID;

public class TransformUtils
{
  public static final String pseudoNS = "s:r/";

  static void emitLiteral(Model model, String source, String predicate,
      String literal)
  {
    Resource s = model.createResource(source);
    Property p = model.createProperty(pseudoNS, predicate);
    model.add(s, p, literal);
  }

  static void emit(Model model, String source, String predicate, String target)
  {
    Resource s = model.createResource(source);
    Property p = model.createProperty(pseudoNS, predicate);
    Resource o = model.createResource(target);
    model.add(s, p, o);
  }

  static String mintFor(String name)
  {
    return pseudoNS + name;
  }

  static String mintA(String name)
  {
    return pseudoNS + name + "/" + UUID.randomUUID();
  }
}
