/*
 * Tracks sessions as Online records in a global cache named by ONLINE_USER_CACHE_KEY and keyed by
 * the lower-cased session id. On each request the filter first drops the record for a requested
 * session id that the container reports as invalid. It then creates a record for the current
 * session, or updates it when the signed-in user differs, and only then passes the request on.
 * Session-destroyed events remove records by the same key. The list, search and isOnline methods
 * read the same cache, using an OnlineCondition as a commons-collections predicate, and every
 * cache access does nothing or returns empty when the cache is missing.
 */
package com.welribex.usersystem.security;

import com.welribex.framework.cache.Cache;
import com.welribex.framework.cache.CacheFactoryFactory;
import com.welribex.framework.dao.util.PaginationSupport;
import com.welribex.framework.dao.util.Range;
import com.welribex.framework.dao.util.Sorter;
import com.welribex.framework.security.AuthenticatedUser;
import com.welribex.framework.util.PinyinUtils;
import com.welribex.framework.util.ServletUtils;
import com.welribex.usersystem.condition.OnlineCondition;
import com.welribex.usersystem.domain.Online;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.support.PropertyComparator;
import org.springframework.context.ApplicationListener;
import org.springframework.security.web.session.HttpSessionDestroyedEvent;
import org.springframework.web.filter.OncePerRequestFilter;

public class OnlineUserFilter extends OncePerRequestFilter implements ApplicationListener<HttpSessionDestroyedEvent> {
    private final Logger logger = LoggerFactory.getLogger(OnlineUserFilter.class);
    public final String ONLINE_USER_CACHE_KEY = "_online_user";
    @Autowired protected CacheFactoryFactory cacheFactoryFactory;

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
        // 将失效掉的session从在线用户列表中删除
        if(request.getRequestedSessionId() != null && !request.isRequestedSessionIdValid()){
            // Lower-casing here, in the current-session lookup and in the destroy handler keeps
            // every key in one form, so a record saved for "ABC" is found and removed as "abc".
            String sessionId = request.getRequestedSessionId().toLowerCase();
            Online exist = getOnlineByKey(sessionId);
            if(exist != null){
                deleteOnlineByKey(sessionId);
            }
        }
        // Passing false means the filter never creates a session; requests without one go down the
        // chain untracked.
        HttpSession session = request.getSession(false);
        if(session != null){
            AuthenticatedUser currentUser = UserSessionFactory.currentUser();
            String sessionId = session.getId().toLowerCase();
            Online online = getOnlineByKey(sessionId);
            if(online == null){
                String agent = request.getHeader("User-Agent");
                online = new Online();
                online.setCreateTime(new Date());
                online.setSessionId(sessionId);
                online.setAgent(agent);
                // Without an authentication the record is saved as an anonymous visitor holding
                // only the time, session id and agent. The IP is recorded only for signed-in
                // users.
                if(currentUser != null && currentUser.getAuthentication() != null){
                    online.setUserId(currentUser.getUserId());
                    online.setNickName(currentUser.getNickName());
                    online.setPersonId(currentUser.getPersonId());
                    online.setUserName(currentUser.getUserName());
                    online.setIp(ServletUtils.getRemoteAddr(request));
                    online.setSignIn(true);
                }else {
                    online.setSignIn(false);
                }
                saveOnline(online);
            } else {
                // update
                if(currentUser != null && currentUser.getAuthentication() != null && !StringUtils.equals(currentUser.getUserId(), online.getUserId())){
                    online.setUserId(currentUser.getUserId());
                    online.setNickName(currentUser.getNickName());
                    online.setPersonId(currentUser.getPersonId());
                    online.setUserName(currentUser.getUserName());
                    online.setIp(ServletUtils.getRemoteAddr(request));
                    online.setSignIn(true);
                    saveOnline(online);
                }
            }
        }
        filterChain.doFilter(request, response);
    }

    public void saveOnline(Online online) {
        // The cache is fetched from the global cache factory on every call rather than held in a
        // field.
        Cache<String, Online> onlineCache = cacheFactoryFactory.getGlobalCacheFactory().getCache(ONLINE_USER_CACHE_KEY, String.class, Online.class);
        if(onlineCache != null){
            String key = online.getSessionId();
            // Without a session id the record would have no cache key, so it is logged and
            // dropped.
            if(StringUtils.isBlank(key)){
                logger.warn(String.format("the online[%s] has no sessionId, do not save online.", online.toString()));
                return;
            }
            // Pinyin is computed only once, when it is missing and a nickname exists. It holds the
            // full capitalised pinyin, a comma, then the upper-cased initials.
            if(StringUtils.isBlank(online.getPinyin()) && StringUtils.isNotBlank(online.getNickName())){
                online.setPinyin(PinyinUtils.toHanyuPinyinCapitalString(online.getNickName())
                        + "," + PinyinUtils.getHanyuPinyinAcronym(online.getNickName()).toUpperCase());
            }
            onlineCache.put(key, online);
        }
    }

    public void deleteOnlineByKey(String key) {
        Cache<String, Online> onlineCache = cacheFactoryFactory.getGlobalCacheFactory().getCache(ONLINE_USER_CACHE_KEY, String.class, Online.class);
        if(onlineCache != null){
            onlineCache.remove(key);
        }
    }

    public Online getOnlineByKey(String key) {
        Cache<String, Online> onlineCache = cacheFactoryFactory.getGlobalCacheFactory().getCache(ONLINE_USER_CACHE_KEY, String.class, Online.class);
        if(onlineCache != null){
            return onlineCache.get(key);
        }
        return null;
    }

    public PaginationSupport<Online> search(OnlineCondition condition, Range range, Sorter sorter) {
        List<Online> onlineList = list(condition);
        if(sorter != null && sorter.getProperty() != null){
            // PropertyComparator compares the named property case-sensitively, in the direction
            // the sorter gives; with no sorter or no property, the cache's value order is kept.
            Collections.sort(onlineList, new PropertyComparator<Online>(sorter.getProperty(), false, sorter.isAscending()));
        }
        List<Online> items = new ArrayList<>();
        // Example: with 25 matches, start 20 and limit 10, end becomes 30 and is clamped to 25, so
        // items 20 to 24 are returned. A start of 25 or more returns an empty page.
        if(range.getStart() < onlineList.size()){
            int end = range.getStart() + range.getLimit();
            if(end > onlineList.size()){
                end = onlineList.size();
            }
            for(int i = range.getStart(); i < end; i++){
                items.add(onlineList.get(i));
            }
        }
        // The total passed here is the full filtered count, not the page size; range is
        // dereferenced without a null check, so callers must supply one.
        return new PaginationSupport<>(items, onlineList.size(), range.getStart(), range.getLimit());
    }

    public List<Online> list(OnlineCondition condition) {
        Cache<String, Online> onlineCache = cacheFactoryFactory.getGlobalCacheFactory().getCache(ONLINE_USER_CACHE_KEY, String.class, Online.class);
        if(onlineCache == null){
            return new ArrayList<>();
        }
        Collection<Online> onlineList = onlineCache.values();
        // select builds a new collection holding only the values the condition accepts, and those
        // values are then copied into a list that search can sort in place.
        onlineList = CollectionUtils.select(onlineList, condition);
        List<Online> list = new LinkedList<>();
        list.addAll(onlineList);
        return list;
    }

    @Override
    public void onApplicationEvent(HttpSessionDestroyedEvent event) {
        // Lower-cased to match the key form used when the filter saved the record.
        String sessionId = event.getSession().getId().toLowerCase();
        logger.debug("session[{}] destroyed delete online.", sessionId);
        deleteOnlineByKey(sessionId);
    }
    /**
     * Tries the argument first as a user id and then as a person id, so one value can match either
     * field; returns false only when both lookups find nothing.
     */
    public boolean isOnline(String userIdOrPersonId) {
        OnlineCondition condition = new OnlineCondition();
        condition.setUserId(userIdOrPersonId);
        List<Online> onlines = list(condition);
        if(!onlines.isEmpty()) return true;
        // The same condition object is reused, so the user id is cleared before the person-id
        // pass.
        condition.setUserId(null);
        condition.setPersonId(userIdOrPersonId);
        onlines = list(condition);
        if(!onlines.isEmpty()) return true;
        return false;
    }
}
