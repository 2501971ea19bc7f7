/*
 * Starts and stops the whole back end in a fresh container for each test. It checks what startup
 * installs, how a configuration file replaces the production repository settings, and that an
 * unknown endpoint stops the start. configure() points the configuration system property at a
 * temporary file, and the @After method clears it so later tests read the class-path default
 * again.
 */
package org.selrizo.repo;

import static java.util.stream.Collectors.toMap;
import static java.util.stream.Collectors.toSet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.hpl.jena.vocabulary.RDFS;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.selrizo.common.GradeConstants;
import org.selrizo.configuration.GraphConfiguration;
import org.selrizo.repo.impl.DefaultEndpoint;

public class ApplicationTest {

	@After
	public void defaultConfiguration() {
		System.clearProperty(GradeConstants.config_property);
	}

	@Test
	public void startInstallsRepositoriesWithDemoData() {
		try (Cdi cdi = new Cdi()) {
			GenericRepository production = cdi.get(GenericRepository.class, Cdi.production);
			Endpoint registry = production.endpoints().resolve("registry");
			registry.sync();
			assertEquals(Map.of("http://graphs/graph1", "Dataset One", "http://graphs/graph2", "Dataset Two"),
					registry.configuration().graphs().stream().collect(toMap(GraphConfiguration::uri, GraphConfiguration::label)));

			Set<String> tasks = cdi.get(TaskRepository.class).get("all_tasks", Collections.emptyMap())
					.stream().map(Task::label).collect(toSet());
			assertEquals(Set.of("some task", "some add task", "some remove task"), tasks);

			// all_datasets yields entities whose map holds a uri key and the RDFS label, matching
			// the two demo datasets already seen on the registry.
			Map<String, String> datasets = production.get(GradeConstants.all_datasets, Collections.emptyMap()).stream()
					.collect(toMap(e -> e.map().get("uri"), e -> e.map().get(RDFS.label.getURI())));
			assertEquals(Map.of("http://graphs/graph1", "Dataset One", "http://graphs/graph2", "Dataset Two"), datasets);
		}
	}

	@Test
	public void configurationFileNamesOwnEndpointsAndQueries() throws Exception {
		// Single quotes keep the JSON readable as a Java string; configure() turns them into
		// double quotes.
		configure("{'endpoints':[{'name':'registry','uri':'','status':'system'},{'name':'remote','uri':'http://localhost:9/sparql'}],"
				+ "'queries':[{'name':'q','target':'remote','expression':'select * {?s ?p ?o}'}]}");
		try (Cdi cdi = new Cdi()) {
			GenericRepository production = cdi.get(GenericRepository.class, Cdi.production);
			Endpoint remote = production.endpoints().resolve("remote");
			assertTrue(remote instanceof DefaultEndpoint);
			// The query names its target endpoint by name and ends up bound to that endpoint's id.
			assertEquals(remote.configuration().id(), production.queries().resolve("q").endpoint());
		}
	}

	@Test
	public void endpointThatIsNotPredefinedFailsTheStart() throws Exception {
		// An endpoint with an empty uri must be a predefined one; nowhere is not, so the start
		// must fail.
		configure("{'endpoints':[{'name':'nowhere','uri':''}],'queries':[]}");
		try (Cdi cdi = new Cdi()) {
			fail("started with " + cdi);
		} catch (RuntimeException e) {
			Throwable cause = e;
			// The message may sit on any cause in the chain, so the loop walks down until it finds
			// it or reaches the root.
			while (cause.getCause() != null && !String.valueOf(cause.getMessage()).contains("is not predefined"))
				cause = cause.getCause();
			assertTrue(String.valueOf(cause.getMessage()), cause.getMessage().contains("is not predefined"));
		}
	}

	/**
	 * the given repository configuration for production, the default one for staging and tasks
	 */
	private void configure(String production) throws Exception {
		String defaults = new String(getClass().getClassLoader().getResourceAsStream(GradeConstants.config_filename).readAllBytes());
		Path file = Files.createTempFile("config", ".json");
		// The temporary file is removed when the JVM exits.
		file.toFile().deleteOnExit();
		// The regex swaps out the production block of the default file: (?s) lets .*? cross lines,
		// and the lazy match stops at the first newline, tab, closing brace and comma, which ends
		// the block when it is indented by one tab.
		Files.writeString(file, defaults.replaceFirst("(?s)\"production\": \\{.*?\\n\\t\\},", "\"production\": " + production.replace('\'', '"') + ","));
		System.setProperty(GradeConstants.config_property, file.toString());
	}
}
