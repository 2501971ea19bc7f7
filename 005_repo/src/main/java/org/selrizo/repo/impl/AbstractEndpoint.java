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
import com.hp.hpl.jena.sparql.util.FmtUtils;
import com.hp.hpl.jena.update.UpdateFactory;
import com.hp.hpl.jena.update.UpdateRequest;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.RDFS;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.selrizo.common.GradeUtils;
import org.selrizo.configuration.GraphConfiguration;
import org.selrizo.repo.Endpoint;

@Slf4j
public abstract class AbstractEndpoint implements Endpoint {
   private static String graphs_query = "SELECT distinct ?g ?l ?c WHERE {"
           + "{ GRAPH ?g {?g <http://purl.org/dc/terms/created>  ?o. OPTIONAL {?g <http://www.w3.org/2000/01/rdf-schema#label> ?l }}}"
           + "{ SELECT ?g (COUNT(*) AS ?c)  where {  GRAPH ?g { ?s ?p ?o}} GROUP BY ?g }}";
   private static String graph_query = "construct {?s ?p ?o} where { graph <%s> {?s ?p ?o}}";
   private static String meatadata_query = "construct {<%1$s> ?p ?o} where { graph <%1$s> {<%1$s> ?p ?o}}";
   private static String graph_exists = "ask { graph <%s> {}}";

   @Override
   public boolean exists(String graphuri) {
      GradeUtils.validUri("graph uri", graphuri);
      QueryExecution exec = executionFor(QueryFactory.create(String.format(graph_exists, graphuri)));
      try {
         return exec.execAsk();
      } finally {
         if (exec != null) {
            exec.close();
         }
      }
   }

   @Override
   public Model get(String graphuri) {
      if (!exists(graphuri)) {
         throw new IllegalStateException("unknown graph " + graphuri);
      }

      QueryExecution exec = executionFor(QueryFactory.create(String.format(graph_query, graphuri)));
      try {
         return exec.execConstruct();
      } finally {
         if (exec != null) {
            exec.close();
         }
      }
   }

   @Override
   public void edit(GraphConfiguration graph) {
      if (!exists(graph.uri())) {
         throw new IllegalStateException("unknown graph " + graph.uri());
      }
      if (graph.label() == null) {
         return;
      }
      UpdateRequest request = UpdateFactory.create();
      String template = String.format("<%s> <" + RDFS.label.getURI() + "> ?o", graph.uri());
      // the label is written as an escaped string literal
      String insert = String.format("<%s> <" + RDFS.label.getURI() + "> %s", graph.uri(), FmtUtils.stringForString(graph.label()));

      request.add("with <" + graph.uri() + "> delete { " + template + " } insert { " + insert + "} where { ?ss ?pp ?oo . optional {" + template + "} } ");
      System.out.println(request);
      updateWith(request);

      sync();
      log.info("edited graph {} with {}", graph.uri(), graph.label());
   }

   @Override
   public void create(GraphConfiguration graph) {
      create(graph, ModelFactory.createDefaultModel());
   }

   @Override
   public void create(@NonNull GraphConfiguration graph, Model model) {
      if (graph == null) {
         throw new IllegalArgumentException("graph is null");
      }
      preserveOrCreateMetadata(graph, model);

      UpdateDrop drop = new UpdateDrop(graph.uri(), true);
      UpdateCreate create = new UpdateCreate(graph.uri());
      UpdateDataInsert insert = new UpdateDataInsert(quadsFor(graph.uri(), model));
      UpdateRequest request = new UpdateRequest(drop).add(create).add(insert);

      updateWith(request);

      sync();
      log.info("created graph {} with {} triples @ {} in {}", graph, model.size(), configuration().writeUri(), this);
   }

   @Override
   public void addTo(String graph, Model model) {
      UpdateDataInsert insert = new UpdateDataInsert(quadsFor(graph, model));
      UpdateRequest request = new UpdateRequest(insert);
      updateWith(request);

      sync();
      log.info("added {} tuples to {} @ {} in {}", model.size(), graph, configuration().writeUri(), this);
   }

   @Override
   public void removeFrom(String graph, Model model) {
      GradeUtils.validUri("graph uri", graph);
      UpdateDataDelete delete = new UpdateDataDelete(quadsFor(graph, model));
      UpdateRequest request = new UpdateRequest(delete);

      updateWith(request);

      sync();
      log.info("removed {} tuples from {} @ {} in {}", model.size(), graph, configuration().writeUri(), this);
   }

   @Override
   public void remove(String graph) {
      if (configuration().locked()) {
         throw new IllegalStateException("cannot remove graph: endpoint is protected");
      }
      GradeUtils.validUri("graph uri", graph);
      updateWith(new UpdateRequest(new UpdateDrop(graph)));

      sync();
      log.info("deleted graph {} from {}", graph, this);
   }

   @Override
   public boolean sync() {
      Set<GraphConfiguration> current = configuration().graphs();
      Set<GraphConfiguration> clone = new HashSet<>();
      try {
         log.trace("refreshing graphs for '{}' @ {}", configuration().name(), configuration().uri().isEmpty() ? "(memory)" : configuration().uri());

         QueryExecution exec = executionFor(QueryFactory.create(graphs_query));
         try {
            ResultSet set = exec.execSelect();
            while (set.hasNext()) {
               QuerySolution sol = set.next();

               String uri = sol.getResource("?g").getURI();
               GraphConfiguration config = GraphConfiguration.graph(uri);

               RDFNode label = sol.get("?l");
               if (label != null) {
                  config.label(label.toString());
               }

               config.size(Integer.valueOf(sol.get("?c").asLiteral().getLexicalForm()));

               clone.add(config);
            }

            boolean changed = !current.equals(clone);
            if (changed) {
               configuration().graphs(clone);
            }
            return changed;
         } finally {
            if (exec != null) {
               exec.close();
            }
         }
      } catch (Exception e) {
         log.warn("cannot inspect " + this, e);
         return false;
      }
   }

   @Override
   public String toString() {
      return configuration().toString();
   }

   private QuadDataAcc quadsFor(String uri, Model model) {
      QuadDataAcc quads = new QuadDataAcc();
      quads.setGraph(NodeFactory.createURI(uri));
      StmtIterator it = model.listStatements();
      while (it.hasNext()) {
         quads.addTriple(it.next().asTriple());
      }
      return quads;
   }

   private void preserveOrCreateMetadata(GraphConfiguration graph, Model model) {
      Query query = QueryFactory.create(String.format(meatadata_query, graph.uri()));
      QueryExecution exec = executionFor(query);

      try {
         Model metadata = exec.execConstruct();
         Resource graphres = model.createResource(graph.uri());
         XSDDateTime now = new XSDDateTime(Calendar.getInstance());
         if (metadata.isEmpty()) {
            graphres.addLiteral(DCTerms.created, ResourceFactory.createTypedLiteral(now));
         }
         if (graph.label() != null) {
            metadata.removeAll(graphres, RDFS.label, null);
            graphres.addProperty(RDFS.label, graph.label());
         }
         metadata.removeAll(graphres, DCTerms.modified, null);
         graphres.addLiteral(DCTerms.modified, ResourceFactory.createTypedLiteral(now));
         model.add(metadata);

      } finally {
         if (exec != null) {
            exec.close();
         }
      }
   }
}
