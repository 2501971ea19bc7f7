/*
 * Repository delegate over an RdfRepository whose results are bound to MappedEntity objects by an
 * EntityBinder.
 */
package org.selrizo.repo;

import org.selrizo.repo.impl.AbstractRepositoryDelegate;
import org.selrizo.repo.impl.EntityBinder;

public class GenericRepository extends AbstractRepositoryDelegate<MappedEntity> {

	public GenericRepository(RdfRepository repo) {
		super(repo, new EntityBinder());
	}

}
