/*
 * Drops CSV, JSON and XML content into the staging upload endpoint through DropinService and
 * checks the RDF graphs that result, plus refused and failed uploads. Each upload lands in a graph
 * named by appending the source label to one fixed base. uploaded() checks that this graph is
 * listed in the endpoint configuration under that label before reading it back.
 */
package org.selrizo.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.io.StringReader;
import java.util.List;

import javax.enterprise.util.AnnotationLiteral;
import javax.xml.transform.stream.StreamSource;

import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.selrizo.common.ApplicationLifecycle;
import org.selrizo.common.annotation.Qualifiers;
import org.selrizo.configuration.GraphConfiguration;
import org.selrizo.io.aux.Csv;
import org.selrizo.repo.Endpoint;
import org.selrizo.repo.GenericRepository;

public class DropinServiceTest {

	static WeldContainer cdi;
	static DropinService dropin;
	static Endpoint upload;

	@BeforeClass
	public static void start() {
		cdi = new Weld().initialize();
		cdi.select(ApplicationLifecycle.class).get().start();
		dropin = cdi.select(DropinService.class).get();
		upload = cdi.select(GenericRepository.class, new AnnotationLiteral<Qualifiers.Staging>() {}).get()
				.endpoints().resolve("upload");
	}

	@AfterClass
	public static void stop() {
		cdi.select(ApplicationLifecycle.class).get().stop();
		cdi.close();
	}

	@Test
	public void csvJsonAndXmlBecomeLabelledGraphs() throws Exception {
		dropin.dropin(SourceInfo.info("upload", "people"),
				Csv.csv().asTable(new ByteArrayInputStream("first name,age\nann,30\nbob,40\n".getBytes())));
		Model csv = uploaded("people");
		// The table resource links to one resource per data row; header cells become property
		// names, with the space in "first name" turned into an underscore.
		List<Resource> rows = csv.listObjectsOfProperty(csv.getResource("s:r/table"), csv.getProperty("s:r/row"))
				.mapWith(n -> n.asResource()).toList();
		assertEquals(2, rows.size());
		assertTrue(csv.contains(null, csv.getProperty("s:r/first_name"), "ann"));
		// Cells of one row hang off the same resource, so the row whose age is 40 is bob's.
		assertTrue(csv.listSubjectsWithProperty(csv.getProperty("s:r/age"), "40").next().hasProperty(csv.getProperty("s:r/first_name"), "bob"));

		dropin.dropin(SourceInfo.info("upload", "doc"),
				new ObjectMapper().readValue("{\"title\":\"T\",\"author\":{\"name\":\"N\"},\"tags\":[\"a\",[\"b\"]]}", ObjectNode.class));
		Model json = uploaded("doc");
		Resource root = json.getResource("s:r/root");
		assertTrue(root.hasProperty(json.getProperty("s:r/title"), "T") && root.hasProperty(json.getProperty("s:r/tags"), "a"));
		assertTrue(root.getPropertyResourceValue(json.getProperty("s:r/author")).hasProperty(json.getProperty("s:r/name"), "N"));
		assertTrue(root.listProperties(json.getProperty("s:r/tags")).toList().stream().anyMatch(
				s -> s.getObject().isResource() && s.getResource().hasProperty(json.getProperty("s:r/tags"), "b")));

		dropin.dropin(SourceInfo.info("upload", "feed"),
				new StreamSource(new StringReader("<feed id='7'><title>T</title><entry lang='en'>E</entry></feed>")));
		Model xml = uploaded("feed");
		Property entry = xml.getProperty("s:r/entry");
		Resource feed = xml.listSubjectsWithProperty(xml.getProperty("s:r/id"), "7").next();
		assertTrue(feed.hasProperty(xml.getProperty("s:r/title"), "T"));
		assertTrue(feed.getPropertyResourceValue(entry).hasProperty(xml.getProperty("s:r/lang"), "en"));
		assertTrue(feed.getPropertyResourceValue(entry).hasProperty(entry, "E"));
	}

	@Test
	public void lockedEndpointsAndUnknownSourcesAreRefused() {
		// A plain string is not an accepted content form and is refused with
		// IllegalStateException.
		assertThrows(IllegalStateException.class, () -> dropin.dropin(SourceInfo.info("upload", "text"), "plain text"));
		// Locking must refuse the upload; the finally unlocks again because the endpoint is shared
		// with the other tests.
		upload.configuration().locked(true);
		try {
			assertThrows(IllegalArgumentException.class, () -> dropin.dropin(SourceInfo.info("upload", "locked"),
					new StreamSource(new StringReader("<a>b</a>"))));
		} finally {
			upload.configuration().locked(false);
		}
		assertTrue(!upload.exists("http://data.staging-graphs.example/graphs/upload/locked"));
	}

	@Test
	public void csvReadErrorFailsTheUpload() {
		// The stream yields a header and one row, then fails on the next read, so the error comes
		// partway through the table.
		InputStream failing = new SequenceInputStream(new ByteArrayInputStream("name\nann\n".getBytes()), new InputStream() {
			@Override public int read() throws IOException { throw new IOException("read error"); }
		});
		assertThrows(RuntimeException.class, () -> dropin.dropin(SourceInfo.info("upload", "failing"), Csv.csv().asTable(failing)));
		// The failed read leaves no partial graph behind.
		assertTrue(!upload.exists("http://data.staging-graphs.example/graphs/upload/failing"));
	}

	private Model uploaded(String label) {
		String uri = "http://data.staging-graphs.example/graphs/upload/" + label;
		// The listed entry must match the uri and label; its own size is copied into the expected
		// value, so the comparison ignores size.
		assertTrue(upload.configuration().graphs().stream().anyMatch(g -> g.equals(GraphConfiguration.graph(uri).label(label).size(g.size()))));
		return upload.get(uri);
	}
}
