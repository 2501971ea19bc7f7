/*
 * Tests graph operations on endpoints of the staging repository: an in-memory one, the upload
 * endpoint's refusals, and a remote SPARQL endpoint served by an embedded Fuseki server on a free
 * port. One container serves the whole class. Every graph is built from a one-triple helper model,
 * so assertions tell contents apart by value.
 */
package org.selrizo.repo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.selrizo.configuration.GraphConfiguration.graph;

import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.RDFS;

import java.net.ServerSocket;
import java.util.Set;

import org.apache.jena.fuseki.EmbeddedFusekiServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.selrizo.configuration.EndpointConfiguration;
import org.selrizo.configuration.QueryConfiguration;

public class EndpointTest {

	static Cdi cdi;
	static Endpoints endpoints;

	static final String g = "http://test/graph";
	static final String other = "http://test/other";
	static final Resource a = ModelFactory.createDefaultModel().createResource("http://test/a");
	static final Property p = a.getModel().createProperty("http://test/p");

	@BeforeClass
	public static void start() {
		cdi = new Cdi();
		endpoints = cdi.get(GenericRepository.class, Cdi.staging).endpoints();
	}

	@AfterClass
	public static void stop() {
		cdi.close();
	}

	@Test
	public void graphsOnMemoryEndpoint() {
		Endpoint ep = endpoints.resolve("sources");
		ep.create(graph(g).label("First"), triple("x"));
		Resource meta = ep.get(g).getResource(g);
		// create stores metadata about the graph inside the graph itself, including created and
		// modified dates.
		assertTrue(meta.hasProperty(DCTerms.created) && meta.hasProperty(DCTerms.modified));
		// The expected size of 4 is what the configuration records for one data triple created
		// with a label.
		assertTrue(ep.configuration().graphs().contains(graph(g).label("First").size(4)));

		ep.edit(graph(g).label("Second"));
		assertEquals("Second", ep.get(g).getResource(g).getProperty(RDFS.label).getString());
		assertTrue(ep.configuration().graphs().contains(graph(g).label("Second").size(4)));

		ep.addTo(g, triple("y"));
		// After adding y and removing x only y remains, and creating a second graph leaves this
		// one untouched.
		ep.removeFrom(g, triple("x"));
		ep.create(graph(other), triple("z"));
		Model content = ep.get(g);
		assertTrue(content.contains(a, p, "y"));
		assertFalse(content.contains(a, p, "x"));
		assertFalse(content.contains(a, p, "z"));

		ep.remove(other);
		ep.remove(g);
		assertFalse(ep.exists(g));
		// Removing both graphs empties the configuration's graph list.
		assertTrue(ep.configuration().graphs().isEmpty());
	}

	@Test
	public void memoryEndpointRefusesUnknownGraphsAndLockedRemoval() {
		Endpoint ep = endpoints.resolve("upload");
		// Reading a graph the endpoint doesn't hold throws instead of giving an empty model.
		assertThrows(IllegalStateException.class, () -> ep.get("http://test/unknown"));
		ep.configuration().locked(true);
		try {
			// Removal is refused while the endpoint is locked; the finally unlocks it because the
			// container is shared.
			assertThrows(IllegalStateException.class, () -> ep.remove("http://graphs/graph3"));
		} finally {
			ep.configuration().locked(false);
		}
		assertTrue(ep.exists("http://graphs/graph3"));
	}

	@Test
	public void graphsOnRemoteSparqlServer() throws Exception {
		int port;
		// Binding port 0 and closing the socket finds a port that is free at this moment for the
		// server to take.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		EmbeddedFusekiServer server = EmbeddedFusekiServer.mem(port, "/ds");
		server.start();
		try {
			String uri = "http://localhost:" + port + "/ds/";
			// Separate query and update uris; the readonly endpoint registered later gets only a
			// query uri, so its create is refused.
			Endpoint ep = endpoints.register(EndpointConfiguration.endpoint("fuseki", uri + "query").writeUri(uri + "update"));
			ep.create(graph(g).label("Remote"), triple("x"));
			assertTrue(ep.exists(g));
			ep.create(graph(other), triple("z"));
			assertTrue(ep.get(g).contains(a, p, "x"));
			assertFalse(ep.get(g).contains(a, p, "z"));
			// The query's graphs restrict what is matched, so only x from g comes back and not z
			// from the other graph.
			ResultSet values = Query.queryWith(QueryConfiguration.query("values", "fuseki", "select ?o { ?s <http://test/p> ?o }")
					.graphs(Set.of(g))).evalAt(ep);
			assertEquals("x", values.next().getLiteral("o").getString());

			ep.edit(graph(g).label("Edited"));
			assertEquals("Edited", ep.get(g).getResource(g).getProperty(RDFS.label).getString());

			ep.remove(g);
			assertFalse(ep.exists(g));

			Endpoint readonly = endpoints.register(EndpointConfiguration.endpoint("readonly", uri + "query"));
			assertThrows(IllegalStateException.class, () -> readonly.create(graph(g), triple("x")));
			assertFalse(ep.exists(g));
		} finally {
			server.stop();
		}
	}

	private static Model triple(String value) {
		Model model = ModelFactory.createDefaultModel();
		model.add(a, p, value);
		return model;
	}
}
