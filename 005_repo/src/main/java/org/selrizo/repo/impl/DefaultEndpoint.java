/*
 * Connects the shared endpoint logic of AbstractEndpoint to a remote SPARQL service described by
 * an EndpointConfiguration. Reads go through QueryExecutionFactory.sparqlService at the
 * configuration's uri. Updates are sent to its separate write uri. The remaining public methods
 * forward reads and setter calls to that same configuration object, which configuration() also
 * returns.
 */
package org.selrizo.repo.impl;

import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.update.UpdateExecutionFactory;
import com.hp.hpl.jena.update.UpdateRequest;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.Set;

import lombok.NonNull;

import org.selrizo.configuration.EndpointConfiguration;
import org.selrizo.configuration.GraphConfiguration;

public class DefaultEndpoint extends AbstractEndpoint {
   /**
    * A null configuration fails at construction through the explicit constructor check, and every
    * other method reads this field.
    */
   @NonNull
   private final EndpointConfiguration cfg;

   @Override
   public QueryExecution executionFor(@NonNull Query query) {
      if (query == null) {
         throw new IllegalArgumentException("query is null");
      }
      // Each call builds a new execution against the read uri, and the callers in AbstractEndpoint
      // close it in a finally block.
      return QueryExecutionFactory.sparqlService(cfg.uri(), query);
   }

   @Override
   public QueryExecution executionFor(@NonNull Query query, @NonNull List<String> graphs) {
      if (query == null) {
         throw new IllegalArgumentException("query is null");
      }
      if (graphs == null) {
          throw new IllegalArgumentException("graphs is null");
      }
      // The list is passed as the default graphs of the remote query, and no named graphs are
      // given.
      return QueryExecutionFactory.sparqlService(cfg.uri(), query, graphs, null);
   }

   @Override
   public void updateWith(@NonNull UpdateRequest request) {
      if (request == null) {
         throw new IllegalArgumentException("request is null");
      }
      // Writes need a non-empty write uri. A null or empty one makes every update fail with
      // IllegalStateException before any request is sent, so create, edit, addTo, removeFrom and
      // remove in AbstractEndpoint fail too.
      String writeuri = cfg.writeUri();
      if (writeuri != null && !writeuri.isEmpty()) {
         // The remote update runs before this method returns. A failure from the service
         // propagates, so the sync that AbstractEndpoint calls after updateWith is skipped.
         UpdateExecutionFactory.createRemote(request, writeuri).execute();
      } else {
         throw new IllegalStateException("endpoint " + configuration().name() + " is not configured to accept write requests");
      }
   }

   /**
    * Nothing is held open here, because query executions are created and closed on each call.
    */
   @Override
   public void close() {
   }

   @Override
   public EndpointConfiguration configuration() {
      return cfg;
   }

   @ConstructorProperties({"cfg"})
   public DefaultEndpoint(@NonNull EndpointConfiguration cfg) {
      if (cfg == null) {
         throw new IllegalArgumentException("cfg is null");
      }
      this.cfg = cfg;
   }

   /**
    * This and the following methods forward to the configuration, and the setters return what the
    * configuration returns rather than this endpoint.
    */
   public EndpointConfiguration writeUri(String uri) {
      return cfg.writeUri(uri);
   }

   public boolean canAdd() {
      return cfg.canAdd();
   }

   public boolean canDelete() {
      return cfg.canDelete();
   }

   public EndpointConfiguration uri(String uri) {
      return cfg.uri(uri);
   }

   public String id() {
      return cfg.id();
   }

   public String name() {
      return cfg.name();
   }

   public String uri() {
      return cfg.uri();
   }

   public String writeUri() {
      return cfg.writeUri();
   }

   public Set<GraphConfiguration> graphs() {
      return cfg.graphs();
   }

   public EndpointConfiguration.Status status() {
      return cfg.status();
   }

   public boolean locked() {
      return cfg.locked();
   }

   public EndpointConfiguration id(String id) {
      return cfg.id(id);
   }

   public EndpointConfiguration name(String name) {
      return cfg.name(name);
   }

   public EndpointConfiguration graphs(Set<GraphConfiguration> graphs) {
      return cfg.graphs(graphs);
   }

   public EndpointConfiguration status(EndpointConfiguration.Status status) {
      return cfg.status(status);
   }

   public EndpointConfiguration locked(boolean locked) {
      return cfg.locked(locked);
   }
}
