/*
 * Reads triples from a query target, either a sandbox or an endpoint, by building SPARQL queries
 * with Jena and running them one at a time under a shared lock. get pages through one named graph
 * with a CONSTRUCT, describe asks for a single resource with a DESCRIBE; each execution is closed
 * after its model is returned.
 */
package org.selrizo.engine;

import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ResourceFactory;
import com.hp.hpl.jena.sparql.core.BasicPattern;
import com.hp.hpl.jena.sparql.core.Var;
import com.hp.hpl.jena.sparql.syntax.ElementGroup;
import com.hp.hpl.jena.sparql.syntax.ElementNamedGraph;
import com.hp.hpl.jena.sparql.syntax.ElementTriplesBlock;
import com.hp.hpl.jena.sparql.syntax.Template;

import lombok.AllArgsConstructor;
import lombok.NonNull;

import org.selrizo.repo.Endpoint;
import org.selrizo.repo.QueryTarget;

@AllArgsConstructor
public class ResultAdapter implements Results {

    /**
     * Uses the sandbox's own named graph, so callers need not know it.
     */
    public static ResultAdapter adapt(@NonNull final Sandbox box) {
        return new ResultAdapter(box, box.graph());
    }

    public static ResultAdapter adapt(final Endpoint ep, final String graph) {
        return new ResultAdapter(ep, graph);
    }

    /**
     * materialize triples in 'graph' starting at 'offset', up to 'limit'
     */
    @Override
    public Model get(final int offset, final int limit) {
        final BasicPattern pattern= new BasicPattern();
        // The same pattern serves as template and as WHERE clause, so each matched triple is
        // copied as is; with offset 100 and limit 50 the result holds at most 50 triples, skipping
        // the first 100 solutions.
        pattern.add(Triple.create(Var.alloc("subject"), Var.alloc("predicate"), Var.alloc("object")));
        final ElementGroup where= new ElementGroup();
        where.addElement(new ElementNamedGraph(
                ResourceFactory.createResource(graph).asNode(), new ElementTriplesBlock(pattern)));
        final Query query= QueryFactory.make();
        query.setQueryConstructType();
        query.setConstructTemplate(new Template(pattern));
        query.setQueryPattern(where);
        query.setOffset(offset);
        query.setLimit(limit);
        // Executions created for the same target object, or for any sandbox (they share one store),
        // run their constructs one at a time through this lock.
        final QueryExecution execution= target.executionFor(query);
        try {
            synchronized (target instanceof Sandbox ? Sandbox.class : target) {
                return execution.execConstruct();
            }
        } finally  {
            if (execution != null) execution.close();
        }
    }

    @Override
    public Model describe(final String uri) {
        final Query query= QueryFactory.make();
        query.setQueryDescribeType();
        // No GRAPH clause is added, so the description is drawn from the whole target, not only
        // from graph.
        query.addDescribeNode(ResourceFactory.createResource(uri).asNode());
        final QueryExecution execution= target.executionFor(query);
        try {
            synchronized (target instanceof Sandbox ? Sandbox.class : target) {
                return execution.execDescribe();
            }
        } finally  {
            if (execution != null) execution.close();
        }
    }

    @NonNull private QueryTarget target; @NonNull private String graph;
}
