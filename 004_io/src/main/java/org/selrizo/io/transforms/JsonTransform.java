/*
 * Converts a JSON object tree into RDF triples under the pseudo namespace. The top-level object's
 * fields hang off one fixed root resource. A nested object becomes a freshly minted resource
 * linked from its parent by its field name, array elements all reuse the array's field name as
 * predicate, and scalars become literals of their asText value.
 */
package org.selrizo.io.transforms;

import static org.selrizo.io.transforms.TransformUtils.emit;
import static org.selrizo.io.transforms.TransformUtils.emitLiteral;
import static org.selrizo.io.transforms.TransformUtils.mintA;
import static org.selrizo.io.transforms.TransformUtils.mintFor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;

import java.util.Iterator;
import java.util.Map;

import javax.enterprise.context.ApplicationScoped;

@ApplicationScoped
public class JsonTransform implements RawTransform<ObjectNode>
{
  @Override
  public Class<ObjectNode> type()
  {
    return ObjectNode.class;
  }

  @Override
  public Model triplify(ObjectNode json) throws Exception
  {
    Model model = ModelFactory.createDefaultModel();
    triplify(json, model);
    return model;
  }

  private void triplify(ObjectNode root, Model model)
  {
    triplify(mintFor("root"), null, root, model);
  }

  private void triplify(String subject, String predicate, JsonNode json,
      Model model)
  {
    // The casts select the ObjectNode and ArrayNode overloads; without them this JsonNode overload
    // would call itself.
    if (json.isObject())
      triplify(subject, predicate, (ObjectNode)json, model);
    else if (json.isArray())
      triplify(subject, predicate, (ArrayNode)json, model);
    else
      emitLiteral(model, subject, predicate, json.asText());
  }

  private void triplify(String subject, String predicate, ObjectNode json,
      Model model)
  {
    // case root
    boolean root = predicate == null;
    // Only the root call passes a null predicate, so the root's fields attach directly to the root
    // resource with no linking triple.
    if (!root)
    {
      String object = mintA(predicate);
      emit(model, subject, predicate, object);
      subject = object;
    }

    for (Iterator<Map.Entry<String, JsonNode>> fields = json.fields(); fields.hasNext();)
    {
      Map.Entry<String, JsonNode> field = fields.next();
      triplify(subject, field.getKey(), field.getValue(), model);
    }
  }

  private void triplify(String subject, String predicate, ArrayNode json,
      Model model)
  {
    for (Iterator<JsonNode> children = json.elements(); children.hasNext();)
    {
      JsonNode child = children.next();

      String childsubject = subject;

      // Only nested arrays need a resource minted here, since the object overload mints its own
      // and scalars attach to the current subject. For example, {"m":[[1]]} yields root m
      // s:r/m/<id>, and that resource gets m "1".
      if (child.isArray())
      {
        String object = mintA(predicate);
        emit(model, subject, predicate, object);
        childsubject = object;
      }

      triplify(childsubject, predicate, child, model);
    }
  }

  @Override
  public String toString()
  {
    return "Json -> Raw";
  }
}
