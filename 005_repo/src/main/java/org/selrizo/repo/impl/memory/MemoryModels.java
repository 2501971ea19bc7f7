package org.selrizo.repo.impl.memory;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.sparql.vocabulary.FOAF;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.RDFS;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Produces;

import org.selrizo.common.annotation.Qualifiers;
import org.selrizo.repo.Endpoint;
import org.selrizo.repo.GenericRepository;
import org.selrizo.repo.Task;
import org.selrizo.repo.utils.TestUtils;

@ApplicationScoped
public class MemoryModels {

	@Produces @Qualifiers.Production
	public Resource model1() {
		Model model = ModelFactory.createDefaultModel();
		Resource resource = model.createResource("http://graphs/graph1")
			.addProperty(RDFS.label, "Dataset One");
		
		model.createResource("http://ress/1")
			.addProperty(DCTerms.title, "Resource One");
		
		model.createResource("http://people/alice.smith")
			.addProperty(DCTerms.title, "Alice Smith");

		return resource;
	}

	@Produces @Qualifiers.Production
	public Resource model2() {
		Model model = ModelFactory.createDefaultModel();
		Resource resource = model.createResource("http://graphs/graph2")
			.addProperty(RDFS.label, "Dataset Two");
		
		model.createResource("http://ress/2")
			.addProperty(DCTerms.title, "Resource Two");

		model.createResource("http://people/bob.jones")
			.addProperty(FOAF.name, "Bob Jones");
		
		return resource;
	}

	@Produces @Qualifiers.Upload
	public Resource model3() {
		Model model = ModelFactory.createDefaultModel();
		Resource resource = model.createResource("http://graphs/graph3")
			.addProperty(RDFS.label, "Dataset Three");
		
		model.createResource("http://ress/3")
			.addProperty(DCTerms.title, "Resource Three");

		model.createResource("http://people/carol.white")
			.addProperty(FOAF.name, "Carol White");
		
		return resource;
	}
	
	@Produces @Qualifiers.Upload
	public Resource model4() {
		Model model = ModelFactory.createDefaultModel();
		Resource empty = model.createResource("http://graphs/graph4");
		return empty;
	}
	
	@Produces @Qualifiers.Tasks
	public Task task1(@Qualifiers.Staging GenericRepository staging, @Qualifiers.Production GenericRepository production) {
		Endpoint source = staging.endpoints().all().get(0);
		Endpoint target = production.endpoints().all().get(0);
		return TestUtils.somePublishTask(source, target);
	}
	
	@Produces @Qualifiers.Tasks
	public Task task2(@Qualifiers.Staging GenericRepository staging, @Qualifiers.Production GenericRepository production) {
		Endpoint source = staging.endpoints().all().get(0);
		Endpoint target = production.endpoints().all().get(0);
		return TestUtils.someAddTask(source, target);
	}
	
	@Produces @Qualifiers.Tasks
	public Task task3(@Qualifiers.Staging GenericRepository staging, @Qualifiers.Production GenericRepository production) {
		Endpoint source = staging.endpoints().all().get(0);
		Endpoint target = production.endpoints().all().get(0);
		return TestUtils.someRemoveTask(source, target);
	}
}
