/*
 * Query contract: get returns lists of T from a query chosen by key or given as configuration,
 * execute returns raw results, and both registries are exposed.
 */
package org.selrizo.repo;

import java.util.List;
import java.util.Map;

import org.selrizo.configuration.QueryConfiguration;

public interface Repository<T> {

	List<T> get(String key, Map<String,String> args);

	List<T> get(QueryConfiguration config, Map<String,String> args);

	<S> S execute(QueryConfiguration config, Map<String,String> args);

	<S> S execute(String key, Map<String,String> args);

	Endpoints endpoints();

	Queries queries();

}
