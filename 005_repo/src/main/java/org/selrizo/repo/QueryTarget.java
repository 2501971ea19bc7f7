package org.selrizo.repo;

import com.hp.hpl.jena.query.QueryExecution;

/**
 *
 * Objects exposing an endpoint
 *
 */
public interface QueryTarget {

	QueryExecution executionFor(com.hp.hpl.jena.query.Query query);

}
