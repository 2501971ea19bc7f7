/*
 * Registry of endpoint configurations that turns each into an Endpoint when asked. A configuration
 * with an empty uri is served by a predefined MemoryEndpoint matched by name; any other gets a new
 * DefaultEndpoint on each resolution. Public methods synchronize on the registry, and lookups by
 * key try the id first, then the name.
 */
package org.selrizo.repo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.selrizo.configuration.EndpointConfiguration;
import org.selrizo.repo.impl.DefaultEndpoint;
import org.selrizo.repo.impl.memory.MemoryEndpoint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Endpoints {

	private static final Logger log = LoggerFactory.getLogger(Endpoints.class);

	/**
	 * Predefined in-memory endpoints keyed by configuration name, filled once in the constructor;
	 * a later entry with the same name overwrites an earlier one.
	 */
	final Map<String, MemoryEndpoint> inmemory_map = new HashMap<>();

	/**
	 * Held as given, so register and unregister add to and remove from the caller's list, which
	 * must therefore support both.
	 */
	private List<EndpointConfiguration> configurations;

	public Endpoints(
			@NonNull List<EndpointConfiguration> configurations
			, @NonNull Iterable<MemoryEndpoint> inmemory) {
		this.configurations = configurations;
		for (MemoryEndpoint ep : inmemory) {
			inmemory_map.put(ep.configuration().name(), ep);
		}
		configurations.stream().forEach(c -> {
			// Empty uri means in-memory: the name must match a predefined endpoint, becomes the
			// id, and the configuration is pushed into that endpoint, else construction fails.
			if (c.uri().isEmpty()) {
				MemoryEndpoint mep = inmemory_map.get(c.name());
				if (mep == null)
					throw new IllegalStateException(
							c + " is not predefined");
				c.id(c.name());
				mep.configuration(c);
			}
			log.info("installed {}", c);
		});
	}

	public synchronized List<Endpoint> all() {
		return configurations.stream().map(this::endpointFor).collect(Collectors.toList());
	}

	/**
	 * Turns the unknown-key IllegalStateException from resolve into an empty Optional.
	 */
	public synchronized Optional<Endpoint> resolveIfExists(@NonNull String key) {
		try {
			return Optional.of(resolve(key));
		} catch (IllegalStateException e) {
			return Optional.empty();
		}
	}

	/**
	 * An id match wins over a name match: key "a" returns the entry whose id is "a" even if
	 * another entry is named "a"; only when neither matches does it throw.
	 */
	public synchronized Endpoint resolve(@NonNull String key) {
		return
			resolveWith(c -> c.id().equals(key))
				.orElseGet(() ->
			resolveWith(c -> c.name().equals(key))
				.orElseThrow(() ->
		new IllegalStateException("unknown endpoint " + key)
		));

	}

	/**
	 * A blank id gets a random UUID, so such a configuration never replaces anything. A known id
	 * replaces its entry unless that entry is system or locked; the in-memory check uses the name,
	 * matching the constructor.
	 */
	public synchronized Endpoint register(@NonNull EndpointConfiguration configuration) {
		if (configuration.uri().isEmpty() && !inmemory_map.containsKey(configuration.name()))
			throw new IllegalArgumentException("missing uri on " + configuration);
		if (configuration.id() == null || configuration.id().isEmpty()) {
			configuration.id(UUID.randomUUID().toString());
		}
		if (configurations.stream().anyMatch(c -> c.id().equals(configuration.id())
				&& (c.status() == EndpointConfiguration.Status.system || c.locked())))
			throw new IllegalArgumentException(
					"cannot replace predefined or locked endpoint " + configuration.id());
		// Removal runs before the name check so an entry replaced under its own id does not clash
		// with its own name.
		boolean removed = $remove(configuration.id());
		if (!removed && configurations.stream()
				.anyMatch(c -> c.name().equals(configuration.name())))
			throw new IllegalArgumentException(
					"duplicate endpoint " + configuration.name());
		log.info("{} {}",
				removed ? "replaced" : "registered",
				configuration);
		configurations.add(configuration);
		return endpointFor(configuration);
	}

	/**
	 * Looks up by id or name, but removes by the resolved id.
	 */
	public synchronized void unregister(@NonNull String key) {
		Endpoint ep = resolve(key);
		if (ep.configuration().status() == EndpointConfiguration.Status.system)
			throw new IllegalArgumentException(
					"cannot unregister predefined endpoint '" +
							ep.configuration().name() + "'");
		if (ep.configuration().locked())
			throw new IllegalArgumentException(
					"cannot unregister locked endpoint '" +
							ep.configuration().name() + "'");
		if ($remove(ep.configuration().id()))
			log.info("unregistered {}", ep.configuration());
	}

	/**
	 * Removes only the first entry with this id and reports whether one was found.
	 */
	private boolean $remove(String id) {
		Iterator<EndpointConfiguration> it = configurations.iterator();
		while(it.hasNext()) {
			EndpointConfiguration ep = it.next();
			if (ep.id().equals(id)) {
				it.remove();
				return true;
			}
		}
		return false;
	}

	private Optional<Endpoint> resolveWith(Predicate<EndpointConfiguration> pred) {
		return configurations.stream()
				.filter(pred)
				.findFirst()
				.map(this::endpointFor);
	}

	private Endpoint endpointFor(EndpointConfiguration c) {
		// Nothing is cached: each call for a remote configuration builds a fresh DefaultEndpoint.
		return c.uri().isEmpty()?
				inmemory_map.get(c.name()) :
				new DefaultEndpoint(c);
	}

}
