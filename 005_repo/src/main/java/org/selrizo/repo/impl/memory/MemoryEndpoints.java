/*
 * Provides CDI producer methods that build in-memory endpoints, each pairing an injected Jena
 * dataset with a name constant, so an injection point that uses a qualifier receives the endpoint
 * produced under that qualifier.
 */
package org.selrizo.repo.impl.memory;

import com.hp.hpl.jena.query.Dataset;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Produces;

import org.selrizo.common.GradeConstants;
import org.selrizo.common.annotation.Qualifiers;

/**
 * The producer methods declare no scope, so CDI treats each endpoint as dependent and builds a new
 * one for every injection point.
 */
@ApplicationScoped
public class MemoryEndpoints {
		
	@Produces @Qualifiers.Production
	MemoryEndpoint productionEndpoint(@Qualifiers.Production Dataset dataset){
		// Each endpoint wraps the dataset produced under its parameter's qualifier, and the constant
		// is the endpoint's name.
		return new MemoryEndpoint(dataset,GradeConstants.test_prod_endpoint);
	}
	
	@Produces @Qualifiers.Staging
	MemoryEndpoint stagingEndpoint(@Qualifiers.Staging Dataset dataset){
		return new MemoryEndpoint(dataset,GradeConstants.test_staging_endpoint);
	}
	
	@Produces @Qualifiers.Staging
	MemoryEndpoint uploadEndpoint(@Qualifiers.Upload Dataset dataset){
		return new MemoryEndpoint(dataset,GradeConstants.test_upload_endpoint);
	}
	
	@Produces @Qualifiers.Tasks
	MemoryEndpoint tasksEndpoint(@Qualifiers.Tasks Dataset dataset){
		return new MemoryEndpoint(dataset,GradeConstants.test_catalogue_endpoint);
	}
	
}
