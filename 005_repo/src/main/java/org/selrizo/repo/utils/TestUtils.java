/*
 * Builds sample publish, add and remove tasks between endpoints for tests. Startup fills static
 * fields with the staging, production and task repositories. The no-argument helpers read the
 * first endpoint of each repository, so they need that event first, while the overloads taking
 * endpoints do not. Add and remove tasks start from the publish task, override its label and
 * operation, and add a diff query.
 */
package org.selrizo.repo.utils;

import java.util.Iterator;
import java.util.stream.Collectors;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.event.Observes;

import org.selrizo.common.annotation.Qualifiers;
import org.selrizo.common.events.ApplicationEvent;
import org.selrizo.configuration.GraphConfiguration;
import org.selrizo.repo.Endpoint;
import org.selrizo.repo.GenericRepository;
import org.selrizo.repo.Task;
import org.selrizo.repo.TaskRepository;

@ApplicationScoped
public class TestUtils {

	private static GenericRepository staging;
	private static GenericRepository production;
	private static TaskRepository catalogue;

	public static void configure(@Observes ApplicationEvent.Startup event, @Qualifiers.Staging GenericRepository r1, @Qualifiers.Production GenericRepository r2, TaskRepository r3) {
		staging = r1;
		production = r2;
		catalogue = r3;
	}

	public static Endpoint stagingEndpoint() {
		// get(0) fails if the repository has no endpoints.
		return staging.endpoints().all().get(0);
	}

	public static Endpoint productionEndpoint() {
		return production.endpoints().all().get(0);
	}

	public static Endpoint taskEndpoint() {
		return catalogue.endpoints().all().get(0);
	}

	public static Task somePublishTask() {
		return somePublishTask(stagingEndpoint(),productionEndpoint());
	}

	public static Task someAddTask() {
		return someAddTask(stagingEndpoint(),productionEndpoint());
	}

	public static Task someRemoveTask() {
		return someRemoveTask(stagingEndpoint(),productionEndpoint());
	}
	
	public static Task somePublishTask(Endpoint source, Endpoint target) {
		
		// An endpoint whose configuration lists no graphs is synced before its graph list is read
		// below.
		if (source.configuration().graphs().isEmpty())
			source.sync();
		if (target.configuration().graphs().isEmpty())
			target.sync();
	
		// The iterator is taken after the syncs above, so it walks the refreshed graph list of the
		// target.
		Iterator<GraphConfiguration> targets = target.configuration().graphs().iterator();
		
		// Every source graph URI goes into the task as a set. Only the first target graph is used,
		// with a fixed fallback URI when the target lists none.
		return 	Task.task()
			.label("some task")
			.operation(Task.Operation.publish)
			// source endpoint and graphs
			.sourceEndpoint(source.configuration().id())
			.sourceGraphs(source.configuration().graphs().stream().map(g -> g.uri()).collect(Collectors.toSet()))
			// target endpoint and graph
			.targetEndpoint(target.configuration().id())
			.transformQuery("describe ?s where { ?s ?p ?o }")
			// target graph
			.targetGraph(targets.hasNext() ? targets.next().uri() : "http://acme.org/rather/virtual/task")
			// creator
			.creator("http://people/john.doe");
	}
	
	public static Task someAddTask(Endpoint source, Endpoint target) {
		return somePublishTask(source,target)
			.label("some add task")
			.operation(Task.Operation.add)
			.diffQuery("construct {?s <http://acme.org/addon> 'bit'} where { ?s ?p ?o }");
	}
	
	public static Task someRemoveTask(Endpoint source, Endpoint target) {
		return somePublishTask(source,target)
			.label("some remove task")
			.operation(Task.Operation.remove)
			.diffQuery("describe ?s where { ?s ?p ?o . filter isLiteral(?o) }");
	}

}
