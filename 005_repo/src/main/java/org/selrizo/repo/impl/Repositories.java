/*
 * Declares three CDI producers. Each builds an RdfRepository from a RepositoryConfiguration and
 * the MemoryEndpoint instances with the same qualifier, then wraps it: production and staging in a
 * GenericRepository, and tasks in a TaskRepository. @Singleton makes the container create each one
 * once and reuse it.
 */
package org.selrizo.repo.impl;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Instance;
import javax.enterprise.inject.Produces;
import javax.inject.Singleton;

import org.selrizo.common.annotation.Qualifiers;
import org.selrizo.configuration.RepositoryConfiguration;
import org.selrizo.repo.GenericRepository;
import org.selrizo.repo.RdfRepository;
import org.selrizo.repo.TaskRepository;
import org.selrizo.repo.impl.memory.MemoryEndpoint;

@ApplicationScoped
public class Repositories {

	@Produces
	@Qualifiers.Production
	@Singleton
	GenericRepository prod(@Qualifiers.Production RepositoryConfiguration cfg, @Qualifiers.Production Instance<MemoryEndpoint> predefined) {
		return new GenericRepository(new RdfRepository(cfg, predefined));
	}

	@Produces
	@Qualifiers.Staging
	@Singleton
	GenericRepository staging(@Qualifiers.Staging RepositoryConfiguration cfg, @Qualifiers.Staging Instance<MemoryEndpoint> predefined) {
		return new GenericRepository(new RdfRepository(cfg, predefined));
	}

	/**
	 * This result carries no qualifier, unlike the other two, and only its parameters are selected
	 * with Tasks. Injection points therefore ask for TaskRepository without a qualifier.
	 */
	@Produces
	@Singleton
	TaskRepository catalogue(@Qualifiers.Tasks RepositoryConfiguration cfg, @Qualifiers.Tasks Instance<MemoryEndpoint> predefined) {
		return new TaskRepository(new RdfRepository(cfg, predefined));
	}
}
