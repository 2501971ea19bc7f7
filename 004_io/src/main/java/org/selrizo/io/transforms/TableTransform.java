/*
 * Turns each table row into a fresh resource, linked from one shared table resource by a row
 * predicate. Each cell is added as a literal on that resource, with the column name as its
 * predicate.
 */
package org.selrizo.io.transforms;

import static org.selrizo.io.transforms.TransformUtils.emit;
import static org.selrizo.io.transforms.TransformUtils.emitLiteral;
import static org.selrizo.io.transforms.TransformUtils.mintA;
import static org.selrizo.io.transforms.TransformUtils.mintFor;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;

import java.util.Map;

import javax.enterprise.context.ApplicationScoped;

import org.selrizo.io.aux.Table;

@ApplicationScoped
public class TableTransform implements RawTransform<Table>
{
  private static final String tableresource = mintFor("table");

  @Override
  public Class<Table> type()
  {
    return Table.class;
  }

  @Override
  public Model triplify(Table table) throws Exception
  {
    Model model = ModelFactory.createDefaultModel();

    for (Map<String, String> row : table)
    {
      String rowresource = mintA("row");

      emit(model, tableresource, "row", rowresource);

      // The table iterator reuses the row map, so its cells are emitted here before the loop
      // advances.
      row.entrySet().forEach(
          entry -> emitLiteral(model, rowresource, entry.getKey(),
              entry.getValue()));
    }

    return model;
  }

  @Override
  public String toString()
  {
    return "Table->Raw";
  }
}
