/*
 * Registry of query configurations, each checked for a supported form and bound to an endpoint as
 * it enters. Binding rewrites an endpoint name in the configuration to that endpoint's id; a value
 * matching no name is left untouched. Resolution mirrors Endpoints, id first then name, and system
 * queries cannot be unregistered.
 */
package org.selrizo.repo;

import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import lombok.NonNull;

import org.selrizo.configuration.EndpointConfiguration;
import org.selrizo.configuration.QueryConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Queries {

	private static final Logger log = LoggerFactory.getLogger(Queries.class);

	private final List<QueryConfiguration> configs;

	/**
	 * Streams the endpoint list on every call, so it sees whatever that list holds at the time.
	 */
	private Consumer<QueryConfiguration> checkAndBind;

	public Queries(
			@NonNull List<QueryConfiguration> configs,
			@NonNull List<EndpointConfiguration> endpoints) {
		checkAndBind = checkAndBindWith(endpoints);
		// Any configuration with an unsupported form throws here, failing construction.
		configs.forEach(checkAndBind);
		this.configs = configs;
	}

	public synchronized Query resolve(@NonNull String key) {
		return
			resolveWith(c -> c.id().equals(key))
				.orElseGet(() ->
			resolveWith(c -> c.name().equals(key))
				.orElseThrow(() ->
		new IllegalStateException("unknown query " + key)
		));

	}

	/**
	 * Checking and binding run before an id is assigned; a known id replaces the old entry, while
	 * a new id whose name is already taken is rejected.
	 */
	public synchronized void register(@NonNull QueryConfiguration configuration) {
		checkAndBind.accept(configuration);
		if (configuration.id() == null || configuration.id().isEmpty()) {
			configuration.id(UUID.randomUUID().toString());
		}
		boolean removed = $remove(configuration.id());
		if (!removed && configs.stream()
				.anyMatch(c -> c.name().equals(configuration.name())))
			throw new IllegalArgumentException(
					"duplicate query" + configuration.name());
		log.info("{} query: {}",
				removed ? "replaced" : "registered",
				configuration);
		configs.add(configuration);
	}

	public synchronized void unregister(@NonNull String key) {
		Query q = resolve(key);
		if (q.status() == QueryConfiguration.Status.system)
			throw new IllegalArgumentException(
					"cannot unregister predefined query '" +
							q.name() + "'");
		if ($remove(q.id()))
			log.info("unregistered query: {}", q.name());
	}

	private boolean $remove(String id) {
		Iterator<QueryConfiguration> it = configs.iterator();
		while(it.hasNext()) {
			QueryConfiguration qcfg = it.next();
			if (qcfg.id().equals(id)) {
				it.remove();
				return true;
			}
		}
		return false;
	}

	private Optional<Query> resolveWith(Predicate<QueryConfiguration> pred) {
		return configs.stream()
				.filter(pred)
				.findFirst()
				.map(Query::queryWith);
	}

	private Consumer<QueryConfiguration> checkAndBindWith(List<EndpointConfiguration> endpoints) {
		return config -> {
			// Built only to throw IllegalArgumentException on an unsupported form; the Query
			// itself is discarded.
			Query.queryWith(config);
			endpoints.stream()
			.filter(ep -> config.endpoint().equals(ep.name()))
			.findFirst().ifPresent(ep -> config.endpoint(ep.id()));
		};
	}

}
