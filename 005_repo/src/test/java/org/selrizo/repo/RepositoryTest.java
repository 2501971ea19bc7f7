/*
 * Checks how the production repository keeps its endpoint and query registries and runs queries,
 * sharing one started container across tests. Each test unregisters what it registers. That leaves
 * the entries installed at start, such as registry and all_datasets, as the only lasting ones, so
 * the listing in the first test sees only registry and its own endpoint.
 */
package org.selrizo.repo;

import static java.util.stream.Collectors.toList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.selrizo.configuration.EndpointConfiguration.endpoint;
import static org.selrizo.configuration.QueryConfiguration.query;

import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.query.ResultSetFormatter;

import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.selrizo.configuration.QueryConfiguration;
import org.selrizo.repo.utils.RepositoryUtils;

public class RepositoryTest {

	static Cdi cdi;
	static GenericRepository production;

	@BeforeClass
	public static void start() {
		cdi = new Cdi();
		production = cdi.get(GenericRepository.class, Cdi.production);
	}

	@AfterClass
	public static void stop() {
		cdi.close();
	}

	@Test
	public void endpointsResolveRegisterReplaceListAndUnregister() {
		Endpoints endpoints = production.endpoints();
		// register returns the endpoint; its configuration carries a generated id, and both that
		// id and the name resolve to it.
		String id = endpoints.register(endpoint("remote", "http://localhost:1/sparql")).configuration().id();
		assertEquals("remote", endpoints.resolve(id).configuration().name());
		assertEquals(id, endpoints.resolve("remote").configuration().id());

		// Registering under an existing id replaces that endpoint, name and uri included.
		endpoints.register(endpoint("renamed", "http://localhost:2/sparql").id(id));
		assertEquals("http://localhost:2/sparql", endpoints.resolve(id).configuration().uri());
		// all() lists registry first and then the replaced endpoint under its new name.
		assertEquals(List.of("registry", "renamed"), endpoints.all().stream().map(e -> e.configuration().name()).collect(toList()));

		endpoints.unregister("renamed");
		assertFalse(endpoints.resolveIfExists(id).isPresent());
		assertThrows(IllegalStateException.class, () -> endpoints.resolve(id));
	}

	@Test
	public void endpointsRefuseMissingUriDuplicatesAndProtectedOnes() {
		Endpoints endpoints = production.endpoints();
		// An empty uri, a name already taken and removal of registry are each refused with
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> endpoints.register(endpoint("nowhere", "")));
		assertThrows(IllegalArgumentException.class, () -> endpoints.register(endpoint("registry", "http://localhost:1/sparql")));
		assertThrows(IllegalArgumentException.class, () -> endpoints.unregister("registry"));

		// A locked endpoint cannot be unregistered until its configuration is unlocked.
		endpoints.register(endpoint("locked", "http://localhost:1/sparql").locked(true));
		assertThrows(IllegalArgumentException.class, () -> endpoints.unregister("locked"));
		endpoints.resolve("locked").configuration().locked(false);
		endpoints.unregister("locked");
	}

	@Test
	public void queriesRegisterBindReplaceAndUnregister() {
		Queries queries = production.queries();
		String ep = production.endpoints().register(endpoint("bound", "http://localhost:1/sparql")).configuration().id();
		QueryConfiguration q = query("mine", "bound", "select * { ?s ?p ?o }");
		queries.register(q);
		// The query names its endpoint by name and resolves to that endpoint's id.
		assertEquals(ep, queries.resolve("mine").endpoint());

		// The same id replaces the query, and its type follows from the new expression.
		queries.register(query("mine", "registry", "construct { ?s ?p ?o } { ?s ?p ?o }").id(q.id()));
		assertEquals(Query.Type.CONSTRUCT, queries.resolve(q.id()).type());

		queries.unregister("mine");
		assertThrows(IllegalStateException.class, () -> queries.resolve("mine"));
		production.endpoints().unregister(ep);
	}

	@Test
	public void queriesRefuseDuplicatesUnsupportedTypesAndSystemRemoval() {
		Queries queries = production.queries();
		assertThrows(IllegalArgumentException.class, () -> queries.register(query("all_datasets", "registry", "select * {?s ?p ?o}")));
		// Ask queries are refused as unsupported, while all_datasets is refused both as a
		// duplicate name and for removal.
		assertThrows(IllegalArgumentException.class, () -> queries.register(query("ask", "registry", "ask { ?s ?p ?o }")));
		assertThrows(IllegalArgumentException.class, () -> queries.unregister("all_datasets"));
	}

	@Test
	public void executeGivesResultsWithArgumentsPutIn() {
		ResultSet results = production.execute(
				query("label", "registry", "select ?l { graph <!graph> { <!graph> <http://www.w3.org/2000/01/rdf-schema#label> ?l } }"),
				Map.of("graph", "http://graphs/graph2"));
		assertEquals("Dataset Two", results.next().getLiteral("l").getString());
		assertFalse(results.hasNext());
	}

	@Test
	public void queryFormComesAfterThePrologueAndBlankNodesBind() {
		ResultSet words = production.execute(query("words", "registry",
				"prefix d: <http://test/describe#> select ?construct { graph ?g { ?construct ?p ?o } }"), Map.of());
		assertTrue(words.hasNext());
		List<MappedEntity> entities = production.get(query("blank", "registry",
				"construct { <http://test/e> a <http://data.gradesystem.eu/onto#root> ; <http://test/p> [] } where {}"), Map.of());
		assertEquals("http://test/e", entities.get(0).map().get("uri"));
	}

	@Test
	public void limitsAreCappedAndServicesResolved() {
		QueryConfiguration all = query("all", "registry", "select * { graph ?g { ?s ?p ?o } }");
		// grade_limit sets the query limit: 2 gives two rows, 1000 is capped at 300, and a value
		// that is not a number is refused.
		assertEquals(2, ResultSetFormatter.consume(production.execute(all, Map.of("grade_limit", "2"))));
		assertEquals(300, RepositoryUtils.parse("select * {?s ?p ?o}", Map.of("grade_limit", "1000")).getLimit());
		assertThrows(IllegalArgumentException.class, () -> production.execute(all, Map.of("grade_limit", "ten")));

		String ep = production.endpoints().register(endpoint("far", "http://localhost:3/sparql")).configuration().id();
		// A bracketed endpoint name in a service clause is replaced by that endpoint's uri; once
		// unregistered, the name no longer resolves.
		assertTrue(RepositoryUtils.parse("select * { service [far] { ?s ?p ?o } }").toString().contains("<http://localhost:3/sparql>"));
		production.endpoints().unregister(ep);
		assertThrows(IllegalStateException.class, () -> RepositoryUtils.parse("select * { service [far] { ?s ?p ?o } }"));
	}
}
