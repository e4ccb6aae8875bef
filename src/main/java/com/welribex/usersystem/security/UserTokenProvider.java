/*
 * Returns the tokens of an owner, loading them once from UserSystemManager plus every registered
 * extra provider and keeping the combined list in a concurrent map until clear or clearAll drops
 * it.
 */
package com.welribex.usersystem.security;

import com.google.common.collect.Maps;
import com.welribex.usersystem.domain.Token;
import com.welribex.usersystem.manager.UserSystemManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 用户令牌提供者, 按所有者缓存令牌
 */
@Service("us.userTokenProvider")
public class UserTokenProvider implements TokenProvider {
	/**
	 * Extra providers are kept without duplicates, in the order added.
	 */
	private List<TokenProvider> extraProviders = new ArrayList<TokenProvider>();

	public void addExtraProvider(TokenProvider provider) {
		if (!extraProviders.contains(provider)) {
			extraProviders.add(provider);
		}
	}

	Map<String, List<Token>> cache = Maps.newConcurrentMap();

	@Override
	public void clear(String owner) {
		cache.remove(owner);
	}

	@Autowired
	private UserSystemManager userSystemManager;

	@Override
	public List<Token> getTokens(String owner) {
		List<Token> tokens = cache.get(owner);
		if (tokens == null) {
			// The extras' tokens are appended to the list returned by the manager, and that same
			// list is cached and handed to callers.
			tokens = userSystemManager.getTokensByOwner(owner);
			for (TokenProvider provider : extraProviders) {
				tokens.addAll(provider.getTokens(owner));
			}
			// Providers added after an owner is cached take effect for that owner only once its
			// entry is cleared.
			cache.put(owner, tokens);
		}
		return tokens;
	}

	@Override
	public void clearAll() {
		cache.clear();
	}
}
