/*
 * Tests the task repository taken from a CDI container, and the checks that task validation makes.
 * The container and repository are built once before all tests and closed after them, so both
 * tests share one repository and whatever it stores. The first test takes a task through save,
 * lookup, the "all_tasks" listing and removal. The second test expects validate to refuse tasks
 * that break its rules.
 */
package org.selrizo.repo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.hp.hpl.jena.rdf.model.Resource;

import java.util.Collections;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class TaskRepositoryTest {

	static Cdi cdi;
	static TaskRepository tasks;

	@BeforeClass
	public static void start() {
		cdi = new Cdi();
		tasks = cdi.get(TaskRepository.class);
	}

	@AfterClass
	public static void stop() {
		cdi.close();
	}

	/**
	 * Builds a publish task with every field set; each test starts from it and changes only what
	 * it checks.
	 */
	static Task publish() {
		return Task.task().label("publish").operation(Task.Operation.publish)
				.sourceEndpoint("upload").sourceGraphs(Set.of("http://graphs/graph3"))
				.targetEndpoint("registry").targetGraph("http://test/target")
				.transformQuery("construct { ?s ?p ?o } where { ?s ?p ?o }").creator("http://people/jane.doe");
	}

	@Test
	public void catalogueSavesLooksUpListsAndRemoves() {
		// The URI is cleared so that save must assign one, which the next assertion checks.
		Task task = publish().uri(null);
		tasks.save(task);
		assertNotNull(task.uri());
		assertEquals(task, tasks.lookup(task.uri()));
		assertTrue(tasks.get("all_tasks", Collections.emptyMap()).contains(task));

		tasks.remove(task.uri());
		assertThrows(RuntimeException.class, () -> tasks.lookup(task.uri()));
		// The count assumes three other tasks are already stored when this test runs.
		assertEquals(3, tasks.get("all_tasks", Collections.emptyMap()).size());
	}

	@Test
	public void validationRefusesInconsistentTasks() {
		// Each case changes one detail of the complete publish task and expects validate to throw
		// IllegalStateException.
		assertThrows(IllegalStateException.class, () -> publish().diffQuery("construct { ?s ?p ?o } { ?s ?p ?o }").validate());
		assertThrows(IllegalStateException.class, () -> publish().operation(Task.Operation.add).validate());

		// Builds the RDF form of a task, replaces its transform query with a select query, and
		// rebuilds a task from that resource, so validation is checked on a task read back from
		// RDF.
		Resource stored = publish().resource();
		stored.removeAll(Task.transform_query_prop).addProperty(Task.transform_query_prop, "select * { ?s ?p ?o }");
		assertThrows(IllegalStateException.class, () -> new Task(stored).validate());
	}
}
