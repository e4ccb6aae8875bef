/*
 * Read-through caches in front of AclManager. Single Acls go into itemCache under either the Acl
 * id or "subject|resource", and Acl lists go into listCache under a key built from the query
 * arguments. The object overloads turn subject and resource into URI strings through
 * ProtocolRegistry and then reuse the string overloads. Entries stay until clearAclCache or
 * clearAllCache runs. clearAclCache drops the two item keys of one Acl but empties every list,
 * because any cached list may contain that Acl.
 */
package com.welribex.usersystem.security;

import com.welribex.framework.cache.CacheFactoryFactory;
import com.welribex.framework.protocol.ProtocolRegistry;
import com.welribex.usersystem.domain.Acl;
import com.welribex.usersystem.manager.AclManager;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AclProvider {
    @Autowired protected AclManager aclManager;
    @Autowired protected CacheFactoryFactory cacheFactoryFactory;
    @Autowired protected ProtocolRegistry protocolRegistry;
    private final ConcurrentMap<String, List<Acl>> listCache = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, Acl> itemCache = new ConcurrentHashMap<>();

    public List<Acl> getAllBySubjectsAndResource(List<String> subjectIds, String resourceId){
        // Example: subjects ["a","b"] with resource "r" give the key "a,b|r"; the same subjects in
        // another order produce a separate entry.
        String key = StringUtils.join(subjectIds, ',') + "|" + resourceId;
        List<Acl> list = listCache.get(key);
        if(list == null){
            list = aclManager.getAllBySubjectsAndResource(subjectIds, resourceId);
            // Concurrent misses can each call the manager; the later put simply overwrites the
            // earlier entry with an equivalent list.
            listCache.put(key, list);
        }
        return list;
    }

    public Acl getAcl(String id){
        Acl item = itemCache.get(id);
        if(item == null){
            item = aclManager.getAcl(id);
            // A null result is not cached, so a missing Acl is looked up in the manager again on
            // every call.
            if(item != null){
                itemCache.put(id, item);
            }
        }
        return item;
    }

    public Acl getAcl(String subjectId, String resourceId){
        // Same "subject|resource" form that clearAclCache rebuilds from an Acl's subject and
        // resource; the two must stay in step or eviction misses this entry.
        String key = subjectId + "|" + resourceId;
        Acl item = itemCache.get(key);
        if(item == null){
            item = aclManager.getAcl(subjectId, resourceId);
            if(item != null){
                itemCache.put(key, item);
            }
        }
        return item;
    }

    public Acl getAcl(Object subject, Object resource){
        return getAcl(protocolRegistry.getURI(subject), protocolRegistry.getURI(resource));
    }

    public List<Acl> getAclsByResource(String resourceId){
        // The "resource:" and "subject:" prefixes keep these lists apart from each other and from
        // the joined-subject keys in the shared listCache.
        String key = "resource:" + resourceId;
        List<Acl> list = listCache.get(key);
        if(list == null){
            list = aclManager.getAclsByResource(resourceId);
            listCache.put(key, list);
        }
        return list;
    }

    public List<Acl> getAclsByResource(Object resource){
        return getAclsByResource(protocolRegistry.getURI(resource));
    }

    public List<Acl> getAclsBySubject(String subjectId){
        String key = "subject:" + subjectId;
        List<Acl> list = listCache.get(key);
        if(list == null){
            list = aclManager.getAclsBySubject(subjectId);
            listCache.put(key, list);
        }
        return list;
    }
    public List<Acl> getAclsBySubject(Object subject){
        return getAclsBySubject(protocolRegistry.getURI(subject));
    }

    /**
     * Both item keys are removed, because the same Acl may have been cached once by id and once by
     * subject and resource.
     */
    public void clearAclCache(Acl acl){
        itemCache.remove(acl.getId());
        itemCache.remove(acl.getSubject() + "|" + acl.getResource());
        listCache.clear();
    }

    public void clearAllCache() {
        itemCache.clear();
        listCache.clear();
    }
}
