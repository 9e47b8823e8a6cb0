package com.pb.spectrum.platform.server.config.api.acl;

import java.util.Set;

public interface AclConfigurationProvider {

	/**
	 * Returns the names of the entities all of whose checks pass.
	 */
	Set<String> getPermittedEntities(Set<Check> checks);

	/**
	 * Asks for the permissions in mask on the entity of that name and type.
	 */
	record Check(String name, String type, int mask) {
	}
}
