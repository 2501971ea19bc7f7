/*
 * Boots the CDI back end once, drops a two-row CSV with the names ann and bob into the upload
 * endpoint, and checks the task engine against the registry endpoint of the production repository.
 * Tasks built by task() turn the uploaded names into a test name property. Add and remove tasks
 * also carry a diff query that tags every named resource. Tests share the people graph, and those
 * that need a known state run a publish first.
 */
package org.selrizo.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.enterprise.util.AnnotationLiteral;

import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.selrizo.common.ApplicationLifecycle;
import org.selrizo.common.GradeConstants;
import org.selrizo.common.annotation.Qualifiers;
import org.selrizo.io.DropinService;
import org.selrizo.io.SourceInfo;
import org.selrizo.io.aux.Csv;
import org.selrizo.repo.Endpoint;
import org.selrizo.repo.GenericRepository;
import org.selrizo.repo.Task;
import org.selrizo.repo.TaskRepository;

public class TaskEngineTest {

	static WeldContainer cdi;
	static TaskEngine engine;
	static Endpoint registry;

	static final Model vocabulary = ModelFactory.createDefaultModel();
	static final Property name = vocabulary.createProperty("http://test/name");
	static final Property tag = vocabulary.createProperty("http://test/tag");
	static final String people = "http://test/people";
	/**
	 * Diff query for add and remove: one tag triple per subject with a name, so two for ann and
	 * bob.
	 */
	static final String tagging = "construct { ?r <http://test/tag> 'new' } where { ?r <http://test/name> ?n }";

	@BeforeClass
	public static void start() {
		cdi = new Weld().initialize();
		cdi.select(ApplicationLifecycle.class).get().start();
		engine = cdi.select(TaskEngine.class).get();
		registry = cdi.select(GenericRepository.class, new AnnotationLiteral<Qualifiers.Production>() {}).get()
				.endpoints().resolve("registry");
		// A header plus two rows, which later assertions count on as two transformed triples.
		cdi.select(DropinService.class).get().dropin(SourceInfo.info("upload", "people"),
				Csv.csv().asTable(new ByteArrayInputStream("name\nann\nbob\n".getBytes())));
	}

	@AfterClass
	public static void stop() {
		cdi.select(ApplicationLifecycle.class).get().stop();
		cdi.close();
	}

	static Task task(Task.Operation operation) {
		Task task = Task.task().label(operation.name()).operation(operation)
				.sourceEndpoint("upload").sourceGraphs(Set.of("http://data.staging-graphs.example/graphs/upload/people"))
				.targetEndpoint("registry").targetGraph(people).creator("http://people/jane.doe")
				.transformQuery("construct { ?r <http://test/name> ?n } where { ?r <s:r/name> ?n }");
		// Publish tasks get no diff query, since start() skips the difference phase for them.
		return operation == Task.Operation.publish ? task : task.diffQuery(tagging);
	}

	@Test
	public void executeWritesTheTargetGraphAsTheOperationSays() {
		TaskRepository catalogue = cdi.select(TaskRepository.class).get();
		Task publish = task(Task.Operation.publish);
		catalogue.save(publish);
		// The task is run as read back from the catalogue, so saving and lookup must keep it
		// runnable.
		TaskExecution run = engine.execute(catalogue.lookup(publish.uri()));
		assertEquals(ExecutionStatus.completed, run.status());
		assertTrue(registry.get(people).contains(null, name, "bob"));

		assertEquals(ExecutionStatus.completed, engine.execute(task(Task.Operation.add)).status());
		// Add writes the two tags from the diff query into the published graph.
		assertEquals(2, registry.get(people).listSubjectsWithProperty(tag, "new").toList().size());

		assertEquals(ExecutionStatus.completed, engine.execute(task(Task.Operation.remove)).status());
		// Remove takes the same tag triples out again, leaving only the names.
		assertFalse(registry.get(people).contains(null, tag));
	}

	@Test
	public void dryExecuteShowsResultsAndLeavesTheTargetAlone() {
		engine.execute(task(Task.Operation.publish));
		TaskExecution run = engine.dryExecute(task(Task.Operation.add));
		assertEquals(ExecutionStatus.completed, run.status());
		assertEquals(ExecutionPhase.writeout, run.phase());

		// get takes an offset and a limit: from offset 0 both name triples fit in 10, and from
		// offset 1 only one is left.
		Model transformed = run.results(ExecutionPhase.transformation).get(0, 10);
		assertEquals(2, transformed.size());
		assertEquals(1, run.results(ExecutionPhase.transformation).get(1, 10).size());
		Resource ann = transformed.listSubjectsWithProperty(name, "ann").next();
		assertTrue(run.results(ExecutionPhase.difference).get(0, 10).contains(ann, tag, "new"));
		// Writeout results of a dry run read its own target copy, which holds the tags; the real
		// registry graph, checked next, has none.
		assertTrue(run.results(ExecutionPhase.writeout).describe(ann.getURI()).contains(ann, tag, "new"));
		assertTrue(run.results(ExecutionPhase.writeout).get(0, 100).contains(ann, name, "ann"));
		assertFalse(registry.get(people).contains(null, tag));

		// After removal the engine no longer knows the execution and its sandboxes are released,
		// so its results come back empty.
		engine.remove(run.id());
		assertThrows(IllegalStateException.class, () -> engine.lookup(run.id()));
		assertTrue(run.results(ExecutionPhase.transformation).get(0, 10).isEmpty());
		// A publish run has no difference phase, so its difference results are empty.
		assertTrue(engine.dryExecute(task(Task.Operation.publish)).results(ExecutionPhase.difference).get(0, 10).isEmpty());
	}

	@Test
	public void sandboxesAreReadWhileOthersAreBuiltAndDisposed() throws Exception {
		engine.execute(task(Task.Operation.publish));
		// One dry run's transformation sandbox is paged while another thread builds and removes
		// thirty more dry runs; every read must still see both triples.
		Results paged = engine.dryExecute(task(Task.Operation.add)).results(ExecutionPhase.transformation);
		ExecutorService other = Executors.newSingleThreadExecutor();
		try {
			Future<?> runs = other.submit(() -> {
				for (int i = 0; i < 30; i++)
					engine.remove(engine.dryExecute(task(Task.Operation.publish)).id());
			});
			while (!runs.isDone())
				assertEquals(2, paged.get(0, 10).size());
			runs.get();
		} finally {
			other.shutdown();
		}
	}

	@Test
	public void tasksThatCannotRunAreRefused() {
		Task missing = task(Task.Operation.add).targetGraph("http://test/missing");
		// Failures reach the caller wrapped, with an IllegalArgumentException as the cause: here
		// for a target graph that isn't there, next for an unknown source endpoint.
		assertTrue(assertThrows(RuntimeException.class, () -> engine.execute(missing)).getCause() instanceof IllegalArgumentException);
		Task nowhere = task(Task.Operation.publish).sourceEndpoint("no such endpoint");
		assertTrue(assertThrows(RuntimeException.class, () -> engine.dryExecute(nowhere)).getCause() instanceof IllegalArgumentException);
	}

	@Test
	public void executionsAreTrackedAndEvicted() {
		TaskExecution standard = engine.execute(task(Task.Operation.publish));
		TaskExecution first = engine.dryExecute(task(Task.Operation.publish));
		// Standard runs appear in all() and dry runs don't, yet lookup finds both.
		assertTrue(engine.all().contains(standard) && !engine.all().contains(first));
		assertEquals(first, engine.lookup(first.id()));
		assertEquals(standard, engine.lookup(standard.id()));

		// This many further dry runs push the first one out of the pool, and eviction disposes it,
		// so its results turn empty.
		for (int i = 0; i < GradeConstants.dryrun_execution_max_pool_size; i++)
			engine.dryExecute(task(Task.Operation.publish));
		assertThrows(IllegalStateException.class, () -> engine.lookup(first.id()));
		assertTrue(first.results(ExecutionPhase.transformation).get(0, 10).isEmpty());

		TaskEngine rules = new TaskEngine();
		// removeEldest is checked on a fresh engine: a dry run is evicted at 26 but not at 25, a
		// standard run at 101 but not at 100, and a dry run whose start time is one minute past
		// the maximum lifetime is evicted even with one entry.
		assertTrue(rules.removeEldest(new TaskExecution(standard.task(), true), 26));
		assertFalse(rules.removeEldest(new TaskExecution(standard.task(), true), 25));
		assertTrue(rules.removeEldest(new TaskExecution(standard.task(), false), 101));
		assertFalse(rules.removeEldest(standard, 100));
		Date old = new Date(System.currentTimeMillis() - GradeConstants.max_dryrun_execution_lifetime.plus(Duration.ofMinutes(1)).toMillis());
		assertTrue(rules.removeEldest(new TaskExecution(standard.task(), true) {
			@Override public Date startTime() { return old; }
		}, 1));
	}
}
