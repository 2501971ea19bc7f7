/*
 * Manages named graphs in a SPARQL store through executionFor, updateWith and configuration, which
 * this class uses but does not implement. Reads run a query and close its execution in a finally
 * block. Each write builds an update request, runs it, then calls sync. sync re-reads every
 * self-labelled graph with its triple count and replaces the configuration's graph set when it
 * differs. create first merges the graph's existing or new metadata into the inbound model, so
 * dropping and recreating the graph keeps that metadata.
 */
package org.selrizo.repo.impl;

import com.hp.hpl.jena.datatypes.xsd.XSDDateTime;
import com.hp.hpl.jena.graph.NodeFactory;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.sparql.modify.request.QuadDataAcc;
import com.hp.hpl.jena.sparql.modify.request.UpdateCreate;
import com.hp.hpl.jena.sparql.modify.request.UpdateDataDelete;
import com.hp.hpl.jena.sparql.modify.request.UpdateDataInsert;
import com.hp.hpl.jena.sparql.modify.request.UpdateDrop;
import com.hp.hpl.jena.update.UpdateFactory;
import com.hp.hpl.jena.update.UpdateRequest;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.RDFS;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import lombok.NonNull;

import org.selrizo.common.GradeUtils;
import org.selrizo.configuration.GraphConfiguration;
import org.selrizo.repo.Endpoint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractEndpoint implements  Endpoint{

	private final static Logger log = LoggerFactory.getLogger(AbstractEndpoint.class);
	
	/**
	 * Lists only graphs that hold a label triple about themselves, each joined with a count of all
	 * its triples; a graph without such a label gets no row, so sync leaves it out, and a graph
	 * with two labels gives two rows.
	 */
	private static String graphs_query =  	
			
			"SELECT ?g ?l ?c {"
			+ "		{ "
			+ "		   graph ?g {  ?g <http://www.w3.org/2000/01/rdf-schema#label> ?l }"
			+ "}"
			+ "{SELECT ?g (COUNT(*) AS ?c) " 
			+ " { "
			+ "	graph ?g { ?s ?p ?o  } "
			+ "	} "
			+ " GROUP BY ?g}}" 
			;
	
			
	private static String graph_query = "construct {?s ?p ?o} where { graph <%s> {?s ?p ?o}}";
	/**
	 * The single argument is reused three times, so the result is what the graph says about itself
	 * inside itself.
	 */
	private static String metadata_query= "construct {<%1$s> ?p ?o} where { graph <%1$s> {<%1$s> ?p ?o}}";
	/**
	 * True when the store knows the named graph, even if it holds no triples.
	 */
	private static String graph_exists= "ask { graph <%s> {}}";
	
	@Override
	public  boolean exists(String graphuri) {
		// The URI is spliced raw into the query text, so it is checked before formatting.
		GradeUtils.validUri("graph uri", graphuri);
		QueryExecution exec = executionFor(QueryFactory.create(String.format(graph_exists, graphuri)));
		try{
			return exec.execAsk();
		}
		finally{
			// Closing in finally releases the execution even when execAsk throws.
			if(exec!=null)
				exec.close();
		}
	}
	
	@Override
	public Model get(String graphuri){
		// The existence check makes an unknown graph fail here rather than come back as an empty
		// model, at the cost of one extra ask query.
		if(!exists(graphuri))
			throw new IllegalStateException("unknown graph " + graphuri);
		
		QueryExecution exec = executionFor(QueryFactory.create(String.format(graph_query, graphuri)));
		try{
			return exec.execConstruct();
		}
		finally{
			if(exec!=null)
				exec.close();
		}
	}
	
	@Override
	public void edit(GraphConfiguration graph){

		if(!exists(graph.uri()))
			throw new IllegalStateException("unknown graph " + graph.uri());
		
		// escape the label so that it stays a single-quoted literal in the update
		String label = graph.label()==null ? null : graph.label()
				.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
		
		UpdateRequest request = UpdateFactory.create();
		// Used both as the delete template and as the WHERE pattern, binding ?o to each current
		// label.
		String template = String.format("<%s> <http://www.w3.org/2000/01/rdf-schema#label> ?o", graph.uri());
		// A null label leaves the insert block empty, so the update only deletes.
		String insert = label == null ? "" : String.format("<%s> <http://www.w3.org/2000/01/rdf-schema#label> '%s'",graph.uri(),label);
		// The insert fires only where the WHERE clause matches an existing label, so a graph with
		// no label is left unchanged. Every existing label is replaced by the single new one, or
		// removed when the new label is null.
		request.add(String.format("with <%s> delete { %s } insert { %s} where {%s} ",graph.uri(),template,insert,template));
		
		updateWith(request);
		// Runs sync so the configuration's cached labels match the store.
		sync();
		log.info("edited graph {} with {}", graph.uri(),graph.label());
	}
	
	@Override
	public void create(GraphConfiguration graph){
		// The graph is recreated holding only its metadata triples.
		create(graph,ModelFactory.createDefaultModel());
	}
	
	@Override
	public void create(@NonNull GraphConfiguration graph, Model model){

		if(graph==null)
			throw new IllegalArgumentException("graph is null");

		// This must run before the drop in the same call, because the drop deletes the metadata
		// being preserved.
		preserveOrCreateMetadata(graph,model);
		

		// The silent flag lets the drop succeed when the graph does not exist yet; drop, create
		// and insert then run in that order in one request.
		UpdateDrop drop = new UpdateDrop(graph.uri(), true);
		UpdateCreate create = new UpdateCreate(graph.uri());
		UpdateDataInsert insert = new UpdateDataInsert(quadsFor(graph.uri(), model));
		UpdateRequest request = new UpdateRequest(drop).add(create).add(insert);
		
		updateWith(request);
		sync();
		log.info("created graph {} with {} triples @ {} in {}", new Object[]{graph, model.size(),configuration().writeUri(),this});
	}

	@Override
	public void addTo(String graph, Model model){
		
		// Triples already present are not duplicated, since the store holds each triple at most
		// once per graph.
		UpdateDataInsert insert = new UpdateDataInsert(quadsFor(graph, model));
		UpdateRequest request = new UpdateRequest(insert);
		updateWith(request);
		sync();
		log.info("added {} tuples to {} @ {} in {}",new Object[]{model.size() ,graph,configuration().writeUri(),this});

	}

	@Override
	public void removeFrom(String graph, Model model){
		
		GradeUtils.validUri("graph uri", graph);
		
		// Removes only exact matching triples; triples the graph does not contain are ignored.
		UpdateDataDelete delete = new UpdateDataDelete(quadsFor(graph, model));
		UpdateRequest request = new UpdateRequest(delete);
		updateWith(request);
		sync();
		log.info("removed {} tuples from {} @ {} in {}",new Object[]{ model.size(),graph,configuration().writeUri(),this});
	}

	@Override
	public void remove(String graph){
		
		// A locked configuration blocks dropping before the URI is even validated.
		if(configuration().locked())
			throw new IllegalStateException("cannot remove graph: endpoint is protected");
		
		GradeUtils.validUri("graph uri", graph);
		
		updateWith(new UpdateRequest(new UpdateDrop(graph)));
		sync();
		log.info("deleted graph {} from {}", graph,this);
	}
	
	@Override
	public boolean sync() {
		// get in memory graphs
		Set<GraphConfiguration> current = configuration().graphs();
		// Rebuilt from scratch on each call, so graphs that vanished from the store disappear from
		// the configuration.
		Set<GraphConfiguration> clone = new HashSet<GraphConfiguration>();

		try {
			
			log.trace("refreshing graphs for '{}' @ {}", configuration().name(),configuration().uri().isEmpty() ? "(memory)" : configuration().uri());
	
			QueryExecution exec = executionFor(QueryFactory.create(graphs_query));
			try{
				ResultSet set = exec.execSelect();
				while(set.hasNext()){
					
					QuerySolution sol = set.next();
					String uri = sol.getResource("?g").getURI();
					GraphConfiguration config = GraphConfiguration.graph(uri);
					
					RDFNode label = sol.get("?l");
					
					if(label!=null)
						config.label(label.isLiteral() ? label.asLiteral().getLexicalForm() : label.toString());
					
					// The count arrives as a literal, such as "42", which becomes 42; a count
					// beyond int range throws, and the catch below then returns false.
					config.size(Integer.valueOf(sol.get("?c").asLiteral().getLexicalForm()));
					
					clone.add(config);
				}
				
				// The comparison relies on GraphConfiguration equality, so a change in size alone
				// also counts as a change.
				boolean changed = ! current.equals(clone);
				if(changed) configuration().graphs(clone);
					
				return changed;
			}
			finally{
				if(exec!=null)
					exec.close();
			}
			
		} catch (Exception e) {
			log.warn("cannot inspect " + this,e);
			// Returning false makes a failed refresh look the same as no change to callers.
			return false;
		}
	}	

	
	@Override
	public String toString() {
		return configuration().toString();
	}
	
	
	/**
	 * Produces the quads of a given model in a given graph
	 * @param uri the graph uri
	 * @param model the model
	 * @return the quads
	 */
	private QuadDataAcc quadsFor(String uri,Model model){
		
		QuadDataAcc quads = new QuadDataAcc();
		// Every statement is placed in this one graph, so a model of 3 statements yields 3 quads
		// there.
		quads.setGraph(NodeFactory.createURI(uri));
		
		StmtIterator it = model.listStatements();
		while(it.hasNext())
			quads.addTriple (it.next().asTriple());
		return quads;
	}
	
	/**
	 * Adds to a model the existing metadata of a graph, or creates it
	 * @param graph the graph
	 * @param model the model that receives the metadata
	 */
	private void preserveOrCreateMetadata(GraphConfiguration graph,Model model){

		Query query = QueryFactory.create(String.format(metadata_query,graph.uri()));
		QueryExecution exec = executionFor(query);
		try{
			Model metadata = exec.execConstruct();
			System.out.println("metadata "+metadata);
			// Created in the inbound model, so the new metadata travels with the data being
			// written.
			Resource graphres = model.createResource(graph.uri());
			XSDDateTime now = new XSDDateTime(Calendar.getInstance());
			
			// Empty metadata is read as a new graph, which gets a created date. Otherwise the old
			// label and modified date are removed, so with a null label both are dropped and not
			// replaced.
			if(metadata.isEmpty())
					graphres.addLiteral(DCTerms.created, ResourceFactory.createTypedLiteral(now));
			else
				// we will potentially override labels and modified dates from the inbound
				// model, so remove them...
					metadata.removeAll(graphres, RDFS.label,null).removeAll(graphres, DCTerms.modified, null);

			if(graph.label()!=null)
				graphres
				.addProperty(RDFS.label,graph.label())
				.addLiteral(DCTerms.modified, ResourceFactory.createTypedLiteral(now));

			// ...then add the rest of the existing metadata
			model.add(metadata);

		}
		finally{
			if(exec!=null)
				exec.close();
		}
	
	}

}
