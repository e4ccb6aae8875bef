/*
 * Stores Spring Security contexts in the cluster-wide Global store rather than in the HttpSession
 * itself, keyed by SESSION_KEY_PREFIX plus the session id. Loading never returns null: when there
 * is no session or no stored entry, it returns a fresh empty context. Saving and the contains
 * check act only when a session already exists. Every getSession call passes false, so this class
 * never creates a session.
 */
package com.welribex.usersystem.security;

import com.welribex.framework.cache.CacheFactoryFactory;
import com.welribex.framework.cluster.Global;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.context.HttpRequestResponseHolder;
import org.springframework.security.web.context.SecurityContextRepository;

public class CachedSecurityContextRepository implements SecurityContextRepository {
    private final Logger logger = LoggerFactory.getLogger(CachedSecurityContextRepository.class);
    /**
     * Example: the context for session id "abc" is stored under "spring_security_session_key_abc".
     */
    public static final String SESSION_KEY_PREFIX = "spring_security_session_key_";
    @Autowired protected CacheFactoryFactory cacheFactoryFactory;
    @Autowired private Global global;

    @Override
    public SecurityContext loadContext(HttpRequestResponseHolder requestResponseHolder) {
        HttpServletRequest request = requestResponseHolder.getRequest();
        HttpSession httpSession = request.getSession(false);
        SecurityContext context = null;
        if (httpSession == null) {
            logger.debug("No HttpSession currently exists");
            context = SecurityContextHolder.createEmptyContext();
        } else {
            context = (SecurityContext) global.get(SESSION_KEY_PREFIX + httpSession.getId());
        }
        // Reached only when a session exists but Global holds no context for it, because the
        // no-session branch has already set a new empty context.
        if (context == null) {
            if(logger.isDebugEnabled()){
                logger.debug("No SecurityContext was available from the HttpSession: " + httpSession + ". " +
                        "A new one will be created.");
            }
            context = SecurityContextHolder.createEmptyContext();
        }
        return context;
    }

    @Override
    public void saveContext(SecurityContext context, HttpServletRequest request, HttpServletResponse response) {
        HttpSession session = request.getSession(false);

        if (session != null) {
            logger.debug("save context, session id: " + session.getId());
            // Each save overwrites the previous entry for the session, even with an empty context.
            // Without a session the context is kept nowhere, so the next load starts empty again.
            global.put(SESSION_KEY_PREFIX + session.getId(), context);
        }
    }

    @Override
    public boolean containsContext(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        if(session == null) return false;
        // A context counts as present only when Global returns a non-null value for the session's
        // key.
        return global.get(SESSION_KEY_PREFIX + session.getId()) != null;
    }
}
