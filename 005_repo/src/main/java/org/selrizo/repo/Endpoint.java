/*
 * A SPARQL-reachable graph store that runs queries, optionally against chosen default graphs,
 * applies updates, and reads, creates, edits, extends, trims or drops named graphs by URI. Being
 * Closeable, holders release it through close.
 */
package org.selrizo.repo;

import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.update.UpdateRequest;

import java.io.Closeable;
import java.util.List;

import org.selrizo.configuration.EndpointConfiguration;
import org.selrizo.configuration.GraphConfiguration;

public interface Endpoint extends QueryTarget, Closeable {

	EndpointConfiguration configuration();

	/**
	 * Variant that also names default graphs; Query.evalAt uses it only when some graph list is
	 * non-empty.
	 */
	QueryExecution executionFor(com.hp.hpl.jena.query.Query query, List<String> defaultGraphs);

	void updateWith(UpdateRequest request);

	boolean exists(String graphUri);

	Model get(String graphUri);

	void create(GraphConfiguration configuration);

	void create(GraphConfiguration configuration, Model content);

	void edit(GraphConfiguration configuration);

	void addTo(String graphUri, Model model);

	void removeFrom(String graphUri, Model model);

	void remove(String graphUri);

	void close();

	boolean sync();

}
