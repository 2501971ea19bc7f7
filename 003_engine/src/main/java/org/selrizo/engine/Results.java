package org.selrizo.engine;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;

/**
 * a resource containing triples (in a model)
 */
public interface Results {

    /**
     * return triples starting at offset and limited to some number
     */
    Model get(int offset, int limit);

    /**
     * return triples describing uri
     */
    Model describe(String uri);

    /**
     * indicates nothing could be found
     */
    final static Results empty= new Results() {
        // Every call returns a new empty model, so callers can add to it without affecting other
        // callers.
        @Override public Model get(final int offset, final int limit) {
            return ModelFactory.createDefaultModel();
        }

        @Override public Model describe(final String uri) {
            return ModelFactory.createDefaultModel();
        }
    };
}
