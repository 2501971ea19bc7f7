/*
 * Builds the fixture data behind the in-memory endpoints through CDI producers. Each resource
 * produced under the Production or Staging qualifier carries its own model. A dataset producer
 * collects every resource of one qualifier into named graphs keyed by resource URI. The
 * Staging-qualified dataset is empty, while the Upload-qualified one holds the Staging resources.
 * Task producers take the first endpoint of the staging and production repositories, and the task
 * dataset stores each task's model under its graph URI.
 */
package org.selrizo.repo.impl.memory;

import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.DatasetFactory;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.sparql.vocabulary.FOAF;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.RDFS;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Instance;
import javax.enterprise.inject.Produces;

import org.selrizo.common.annotation.Qualifiers;
import org.selrizo.repo.Endpoint;
import org.selrizo.repo.GenericRepository;
import org.selrizo.repo.Task;
import org.selrizo.repo.utils.TestUtils;

/**
 * Test models.
 *
 */
@ApplicationScoped
public class MemoryModels {

	/**
	 * Each producer builds its own model and returns the graph resource. The whole model, other
	 * resources included, becomes that graph's content.
	 */
	@Produces @Qualifiers.Production
	public Resource model1() {
		
		Model model = ModelFactory.createDefaultModel();
		// Graph1's model ends up with three statements: the graph's own label and the titles of
		// the two other resources.
		Resource resource = model.createResource("http://graphs/graph1")
				.addProperty(RDFS.label, "Dataset One");
		   
		   model.createResource("http://ress/1")
		   .addProperty(DCTerms.title, "Resource One");
		   
		   model.createResource("http://people/jane.doe")
		   .addProperty(DCTerms.title, "Jane Doe");		
		
		return resource;
	}
	
	@Produces @Qualifiers.Production
	public Resource model2() {
		 Model model = ModelFactory.createDefaultModel();
		 // Unlike model1, the person here is named with FOAF rather than given a Dublin Core
		 // title.
		 Resource resource = model.createResource("http://graphs/graph2")
				 .addProperty(RDFS.label, "Dataset Two");;
		   
		   model.createResource("http://ress/2")
		   .addProperty(DCTerms.title, "Resource Two");
		   
		   model.createResource("http://people/john.roe")
		   .addProperty(FOAF.name, "John Roe");
		   
		   return resource;
	}
	
	@Produces @Qualifiers.Staging
	public Resource model3() {
		 Model model = ModelFactory.createDefaultModel();
		 Resource resource = model.createResource("http://graphs/graph3")
				 .addProperty(RDFS.label, "Dataset Three");;
		   
		   model.createResource("http://ress/3")
		   .addProperty(DCTerms.title, "Resource Three");
		   
		   model.createResource("http://people/alex.sample")
		   .addProperty(FOAF.name, "Alex Sample");
		   
		   return resource;
	}
	
	@Produces @Qualifiers.Staging
	public Resource model4() {
		 Model model = ModelFactory.createDefaultModel();
		 // This model has no triples, so graphs_query in AbstractEndpoint, which needs a self
		 // label, does not list this graph.
		   return model.createResource("http://graphs/graph4");
	}
	
	@Produces @Qualifiers.Tasks
	public Task task1(@Qualifiers.Staging GenericRepository staging,
			@Qualifiers.Production GenericRepository production) {
		
		// The first endpoint of each repository is used, and get(0) fails if a repository has
		// none. Source is staging, target is production.
		Endpoint source = staging.endpoints().all().get(0);
		Endpoint target = production.endpoints().all().get(0);

		// Passing explicit endpoints means the task does not rely on the static repositories
		// TestUtils keeps. It may still sync an endpoint whose configuration lists no graphs.
		return TestUtils.somePublishTask(source, target);
	}
	
	@Produces @Qualifiers.Tasks
	public Task task2(@Qualifiers.Staging GenericRepository staging,
			@Qualifiers.Production GenericRepository production) {
		
		Endpoint source = staging.endpoints().all().get(0);
		Endpoint target = production.endpoints().all().get(0);

		// Uses the same endpoints as task1, with an add operation and a diff query layered on the
		// publish task.
		return TestUtils.someAddTask(source, target);
	}
	
	@Produces @Qualifiers.Tasks
	public Task task3(@Qualifiers.Staging GenericRepository staging,
			@Qualifiers.Production GenericRepository production) {
		
		Endpoint source = staging.endpoints().all().get(0);
		Endpoint target = production.endpoints().all().get(0);

		// Uses the same endpoints as task1, with a remove operation and a diff query layered on
		// the publish task.
		return TestUtils.someRemoveTask(source, target);
	}
	
	@Produces @Qualifiers.Production
	public Dataset prodstore(@Qualifiers.Production Instance<Resource> resources){
		// Injects every Production-qualified resource, so graph1 and graph2 both become named
		// graphs here.
		return datasetWithGraphsFor(resources);
	}
	
	@Produces @Qualifiers.Staging
	public Dataset uploadstore(){
		// Starts with no graphs at all.
		return DatasetFactory.createMem();
	}
	
	@Produces @Qualifiers.Upload
	public Dataset stagestore(@Qualifiers.Staging Instance<Resource> resources){
		// Collects the Staging-qualified resources, graph3 and graph4.
		return datasetWithGraphsFor(resources);
	}
	
	@Produces @Qualifiers.Tasks
	public Dataset taskstore(@Qualifiers.Tasks Instance<Task> tasks){
		Dataset set = DatasetFactory.createMem();
		// Each task's graph is named by graphUri() and holds the whole model of its resource.
		for(Task task : tasks)
			set.addNamedModel(task.graphUri(), task.resource().getModel());
		return set;
	}
	
	private Dataset datasetWithGraphsFor(Instance<Resource> resources){
		
		Dataset set = DatasetFactory.createMem();
		// Each resource names its graph with its own URI and contributes its entire model, not
		// only the statements about itself.
		for(Resource resource : resources)
			set.addNamedModel(resource.getURI(), resource.getModel());
		return set;
	
	}
}
