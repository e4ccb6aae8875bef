/*
 * Contract for fetching a person's tokens and for clearing tokens, either all of them or one by
 * id.
 */
package com.welribex.usersystem.security;

import com.welribex.usersystem.domain.Token;

import java.util.List;

public interface TokenProvider {
    List<Token> getTokens(String personId);
    void clearAll();
    void clear(String id);
}
