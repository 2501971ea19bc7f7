/*
 * Repository backed by SPARQL endpoints: one repository configuration builds the endpoint and
 * query registries, and queries, registered by key or given inline, run on the endpoint each query
 * names. get keeps only resources typed with a fixed root class, so it needs a query returning a
 * Model. Direct lookup, graph writing and graph dropping act on an endpoint the caller supplies.
 */
package org.selrizo.repo;

import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.sparql.modify.request.UpdateDrop;
import com.hp.hpl.jena.update.UpdateRequest;
import com.hp.hpl.jena.vocabulary.RDF;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.selrizo.common.annotation.Qualifiers;
import org.selrizo.configuration.GraphConfiguration;
import org.selrizo.configuration.QueryConfiguration;
import org.selrizo.configuration.RepositoryConfiguration;
import org.selrizo.repo.impl.memory.MemoryEndpoint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RdfRepository implements Repository<Resource> {

	private static final Logger log = LoggerFactory.getLogger(RdfRepository.class);

	/**
	 * get returns only subjects whose rdf:type is this resource.
	 */
	private static Resource root = ModelFactory
			.createDefaultModel()
			.createResource("http://data.gradesystem.eu/onto#root");

	private final Endpoints endpoints;

	private final Queries queries;

	public RdfRepository(
			RepositoryConfiguration cfg,
				@Qualifiers.Production Iterable<MemoryEndpoint> predefined) {
		endpoints = new Endpoints(cfg.endpoints(), predefined);
		// Queries bind endpoint names against the same endpoint configurations handed to
		// Endpoints.
		queries = new Queries(cfg.queries(), cfg.endpoints());
	}

	@Override
	public Endpoints endpoints() {
		return endpoints;
	}

	@Override
	public Queries queries() {
		return queries;
	}

	@Override
	public List<Resource> get(String key, Map<String, String> args) {
		Query query = queries.resolve(key);
		// The query must be CONSTRUCT or DESCRIBE; a SELECT result cannot be assigned to Model and
		// raises ClassCastException.
		Model model = $execute(query, args);
		ResIterator resources = model.listResourcesWithProperty(RDF.type, root);
		return resources.toList();
	}

	@Override
	public List<Resource> get(QueryConfiguration config, Map<String, String> args) {
		// The inline configuration is checked but not registered, and its endpoint value is
		// resolved as written, by id or name.
		Model model = $execute(Query.queryWith(config), args);
		ResIterator resources = model.listResourcesWithProperty(RDF.type, root);
		return resources.toList();
	}

	@Override
	public <T> T execute(QueryConfiguration config, Map<String, String> args) {
		return $execute(Query.queryWith(config), args);
	}

	@Override
	public <T> T execute(String key, Map<String, String> args) {
		return $execute(queries.resolve(key), args);
	}

	public Resource lookup(String uri, Endpoint ep) {
		// DESCRIBE of the URI; an empty description counts as no such resource.
		try (QueryExecution exec = ep.executionFor(
				QueryFactory.create(
		String.format("describe <%s>", uri)))) {
			Model model = exec.execDescribe();
			if (model.isEmpty())
				throw new IllegalArgumentException(
						"no such resource: " + uri);
			return model.getResource(uri);
		}
	}

	public void update(GraphConfiguration graph, Resource resource, Endpoint ep) {
		// Passes the resource's whole backing model, not only statements about the resource
		// itself.
		ep.create(graph, resource.getModel());
	}

	public void delete(String graphUri, Endpoint ep) {
        // The false flag makes this a non-silent DROP, sent through the endpoint's update path.
        UpdateDrop drop = new UpdateDrop(graphUri, false);
        UpdateRequest u = new UpdateRequest(drop);
        log.info("deleting {} with request: \n\n{}", graphUri, u);
        ep.updateWith(u);
	}

	private <T> T $execute(Query query, Map<String, String> args) {
		// The endpoint field holds an id or name; an unknown one throws IllegalStateException.
		Endpoint endpoint = endpoints.resolve(query.endpoint());
		long start = System.currentTimeMillis();
		log.info("executing: '{}'",
				query);
		// The empty list makes evalAt fall back to the query's configured graphs.
		T result = query.evalAt(endpoint, args, Collections.emptyList());
		log.info("executed: '{}' in {} msecs",
				query,
				System.currentTimeMillis() - start);
		return result;
	}

}
