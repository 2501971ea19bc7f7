/*
 * Wraps an in-memory Jena dataset as an endpoint. Queries read the dataset, SPARQL updates change
 * it in place, and close releases it. Each constructor gives the endpoint a system-status
 * configuration whose name and id are the given name and whose URI is empty.
 */
package org.selrizo.repo.impl.memory;

import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.DatasetFactory;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.update.GraphStoreFactory;
import com.hp.hpl.jena.update.UpdateExecutionFactory;
import com.hp.hpl.jena.update.UpdateRequest;

import java.util.List;

import org.selrizo.configuration.EndpointConfiguration;
import org.selrizo.repo.impl.AbstractEndpoint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MemoryEndpoint extends AbstractEndpoint {

	private static final Logger log = LoggerFactory.getLogger(MemoryEndpoint.class);
	
	private final Dataset dataset;
	
	private EndpointConfiguration config;
	
	public MemoryEndpoint(String name) {
		this(DatasetFactory.createMem(),name);
	}
	
	public MemoryEndpoint(Dataset dataset, String name) {
		this.dataset = dataset;
		this.config = EndpointConfiguration.endpoint(name,"").id(name).status(EndpointConfiguration.Status.system);
	}
	
	/**
	 * The model becomes the dataset's default graph, and the dataset has no named graphs.
	 */
	public MemoryEndpoint(Model model, String name) {
		this.dataset = DatasetFactory.create(model);
		this.config = EndpointConfiguration.endpoint(name,"").id(name).status(EndpointConfiguration.Status.system);
	}
	
	@Override
	public EndpointConfiguration configuration() {
		return config;
	}
	
	/**
	 * Replaces the configuration wholesale, and close logs the name from whichever configuration
	 * is current.
	 */
	public void configuration(EndpointConfiguration config) {
		this.config = config;
	}

	@Override
	public QueryExecution executionFor(Query query) {
		return QueryExecutionFactory.create(query,dataset);
	}
	
	@Override
	public QueryExecution executionFor(Query query, List<String> graphs) {
		// Each listed named graph is copied into the default graph of a fresh dataset. The query
		// therefore sees their union as one default graph with no named graphs, and triples shared
		// by two graphs appear once.
		Dataset redux = DatasetFactory.createMem();
		for (String g : graphs)
			redux.getDefaultModel().add(dataset.getNamedModel(g));
		return QueryExecutionFactory.create(query,redux);
	}

	@Override
	public void updateWith(UpdateRequest request) {
		// The graph store is built over the wrapped dataset itself, so the update's changes stay
		// visible to later queries.
		UpdateExecutionFactory.create(request,GraphStoreFactory.create(dataset)).execute();
	}

	@Override
	public void close() {
		log.trace("disposing memory model: {}",config.name());
		dataset.close();
	}
}
