package org.welnofen.lib.propeller;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the social providers of the game and the social capabilities (login, invite, share) of each.
 *
 */
class PropellerSDKSocialProviderManager {

	private Map<String, Set<String>> mProviders = new HashMap<String, Set<String>>();

	/**
	 * Adds a provider with its capabilities, replacing any previous capabilities of the provider
	 *
	 * @param provider
	 *            the provider name (e.g. facebook)
	 * @param capabilities
	 *            the provider capabilities
	 */
	public void add(String provider, Set<String> capabilities) {
		// Stores a copy, so later changes to the caller's set do not reach the provider.
		mProviders.put(provider, new HashSet<String>(capabilities));
	}

	/**
	 * @param capabilities
	 *            the required capabilities
	 * @return the providers that have all the given capabilities
	 */
	public Set<String> getProviders(String[] capabilities) {
		Set<String> providers = new HashSet<String>();

		for (Map.Entry<String, Set<String>> entry : mProviders.entrySet()) {
			// An empty capability list matches every provider, because containsAll of an empty
			// list is true.
			if (entry.getValue().containsAll(Arrays.asList(capabilities))) {
				providers.add(entry.getKey());
			}
		}

		return providers;
	}

	/**
	 * @param capabilities
	 *            the required capabilities
	 * @return true if a provider has all the given capabilities
	 */
	public boolean hasCapabilities(String... capabilities) {
		// With no arguments this is true if any provider is registered.
		return !getProviders(capabilities).isEmpty();
	}
}
