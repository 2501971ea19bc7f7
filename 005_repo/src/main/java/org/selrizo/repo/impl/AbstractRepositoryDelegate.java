/*
 * Adapts an RdfRepository into a Repository of typed values. Resource lists returned by the
 * wrapped repository are turned into T by the binder function given at construction, while
 * execute, endpoints and queries pass straight through. The two get overloads differ in how a
 * failing bind is handled.
 */
package org.selrizo.repo.impl;

import com.hp.hpl.jena.rdf.model.Resource;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.selrizo.configuration.QueryConfiguration;
import org.selrizo.repo.Endpoints;
import org.selrizo.repo.Queries;
import org.selrizo.repo.RdfRepository;
import org.selrizo.repo.Repository;

public class AbstractRepositoryDelegate<T> implements Repository<T> {
	protected final RdfRepository repo;
	private final Function<Resource, T> binder;
	
	public AbstractRepositoryDelegate(RdfRepository repo, Function<Resource, T> binder) {
		this.repo = repo;
		this.binder = binder;
	}
	
	/**
	 * Tests a resource by binding it and discarding the result. Any exception marks the resource
	 * as rejected and prints a message instead of propagating.
	 */
	private Predicate<Resource> bindableWith(Function<Resource, T> binder) {
		return $ -> {
			try {
				binder.apply($);
				return true;
			} catch (Exception e) {
				System.out.println("cannot bind " + e);
				return false;
			}
		};
	}
	
	@Override
	public List<T> get(String query, Map<String, String> args) {
		// A resource kept by the filter is bound twice, once in the test and once in map.
		// Resources whose bind throws are dropped, so the list can be shorter than the query's
		// results.
		return repo.get(query, args).stream()
				.filter(bindableWith(binder))
				.map(binder).collect(Collectors.toList());
	}
	
	@Override
	public List<T> get(QueryConfiguration query, Map<String, String> args) {
		// There is no filter here, so a binder exception escapes to the caller and no list is
		// returned.
		return repo.get(query, args).stream()
				.map(binder).collect(Collectors.toList());
	}
	
	@Override
	public <S> S execute(QueryConfiguration config, Map<String, String> args) {
		return repo.execute(config, args);
	}
	
	@Override
	public <S> S execute(String name, Map<String, String> args) {
		return repo.execute(name, args);
	}
	
	@Override
	public Endpoints endpoints() {
		return repo.endpoints();
	}

	@Override
	public Queries queries() {
		return repo.queries();
	}
}
