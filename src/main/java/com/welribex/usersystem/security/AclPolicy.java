/*
 * Answers permission questions for a subject and a resource by fetching the matching Acl from
 * AclManager and then testing or reading its permission. The single-pair methods treat a missing
 * Acl as no access and return false, a NonePermission or 0. The filtering method fetches the Acls
 * for one subject across a list of resources in one list call. It keeps only the resources whose
 * Acl includes the requested permission.
 */
package com.welribex.usersystem.security;

import com.welribex.framework.security.acl.IntegerPermission;
import com.welribex.framework.security.acl.permission.NonePermission;
import com.welribex.usersystem.condition.AclCondition;
import com.welribex.usersystem.domain.Acl;
import com.welribex.usersystem.manager.AclManager;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AclPolicy {
    @Autowired protected AclManager aclManager;

    public boolean checkAccess(Object subject, Object resource, IntegerPermission permission) {
        Acl acl = aclManager.getAcl(subject, resource);
        if(acl != null){
            return acl.inclusion(permission);
        }
        return false;
    }

    /**
     * Wraps the raw int in an IntegerPermission, so the string-keyed overload runs the same
     * inclusion test as the object-keyed one.
     */
    public boolean checkAccess(String subject, String resource, int permission) {
        Acl acl = aclManager.getAcl(subject, resource);
        if(acl != null){
            return acl.inclusion(new IntegerPermission(permission));
        }
        return false;
    }
    public IntegerPermission getPermission(Object subject, Object resource){
        Acl acl = aclManager.getAcl(subject, resource);
        if(acl != null){
            return new IntegerPermission(acl.getPermission());
        }
        return new NonePermission();
    }

    /**
     * Returns 0 rather than null for a missing Acl, the same "nothing granted" value that the
     * object overload expresses as a NonePermission.
     */
    public int getPermission(String subject, String resource){
        Acl acl = aclManager.getAcl(subject, resource);
        if(acl != null){
            return acl.getPermission();
        }
        return 0;
    }

    /**
     * A resource with no Acl for the subject never appears in the result, and repeated resources
     * collapse into one entry because a HashSet is returned.
     */
    public Set<String> filterPermissionResources(String subject, List<String> resources, IntegerPermission permission) {
        AclCondition condition = new AclCondition();
        condition.setResources(resources);
        condition.setSubject(subject);
        Collection<Acl> acls = aclManager.list(condition);
        Set<String> set = new HashSet<>();
        for (Acl acl : acls) {
            if(acl.inclusion(permission)){
                set.add(acl.getResource());
            }
        }
        return set;
    }
}
