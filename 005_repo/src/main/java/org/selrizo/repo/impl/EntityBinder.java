/*
 * Turns an RDF resource into a MappedEntity keyed by the resource URI, adding one
 * predicate-to-value pair for each property. Literals contribute their lexical form and resources
 * their URI.
 */
package org.selrizo.repo.impl;

import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;

import java.util.function.Function;

import org.selrizo.repo.MappedEntity;

public class EntityBinder implements Function<Resource, MappedEntity> {

	@Override
	public MappedEntity apply(Resource resource) {
		MappedEntity set = new MappedEntity(resource.getURI());
		StmtIterator it = resource.listProperties();
		while (it.hasNext()) {
			Statement stmt = it.next();
			RDFNode obj = stmt.getObject();
			String val = obj.isLiteral() ? obj.asLiteral().getLexicalForm() : obj.asResource().getURI();
			// Blank-node objects have no URI and give null, so they are skipped, as is this one
			// fixed URI value.
			if (val == null || val.equals("http://data.gradesystem.eu/onto#root")) {
				continue;
			}

			set.add(stmt.getPredicate().getURI(), val);
		}

		return set;
	}
}
