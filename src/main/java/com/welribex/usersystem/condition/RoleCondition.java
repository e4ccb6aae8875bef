/*
 * Filters roles from the same optional fields in two ways: as a MongoDB query document, or as an
 * in-memory predicate over Role objects. Both forms apply name, excluded ids, domainId,
 * description and code, each only when set, and combine them with AND. They differ in that the
 * MongoDB name match ignores case, while accept compares name case-sensitively.
 */
package com.welribex.usersystem.condition;

import com.welribex.framework.dao.mongo.MongoDBCondition;
import com.welribex.framework.dao.util.PredicateCondition;
import com.welribex.usersystem.domain.Role;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class RoleCondition
        extends PredicateCondition<Role>
        implements MongoDBCondition {

    private String name;

    private Collection<String> excludeRoleIds;

    private String domainId;

    private String description;
    private String code;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDomainId() {
        return domainId;
    }

    public void setDomainId(String domainId) {
        this.domainId = domainId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Lazily creates an empty list so callers can add to it. Once this is called the field is
     * non-null, so both forms apply the exclusion even if nothing was added, which then excludes
     * no role.
     */
    public Collection<String> getExcludeRoleIds() {
        if (excludeRoleIds == null) {
            excludeRoleIds = new ArrayList<>();
        }
        return excludeRoleIds;
    }

    public void setExcludeRoleIds(Collection<String> excludeRoleIds) {
        this.excludeRoleIds = excludeRoleIds;
    }

    /**
     * Arrays.asList gives a fixed-size list, so adding through getExcludeRoleIds after this setter
     * throws UnsupportedOperationException.
     */
    public void setExcludeRoleIds(String... values) {
        excludeRoleIds = Arrays.asList(values);
    }

    @Override
    public void populateQueryDBObject(DBObject query) {
        if (StringUtils.isNotBlank(name)) {
            // Case-insensitive substring match, with the name quoted so it is matched literally.
            query.put("name", Pattern.compile("^.*" + Pattern.quote(name) + ".*$", Pattern.CASE_INSENSITIVE));
        }
        if (excludeRoleIds != null) {
            // $nin keeps only roles whose id is not in the collection; an empty collection keeps
            // all of them.
            query.put("id", new BasicDBObject("$nin", excludeRoleIds));
        }
        if (domainId != null) {
            query.put("domainId", domainId);
        }
        if (StringUtils.isNotBlank(description)) {
            query.put("description",  description);
        }

        if (StringUtils.isNotBlank(code)) {
            query.put("code",  code);
        }
    }

    @Override
    public boolean accept(Role entity) {
        if (StringUtils.isNotBlank(name)) {
            // Case-sensitive substring test via indexOf.
            if(entity.getName().indexOf(name) == -1) return false;
        }
        if (excludeRoleIds != null) {
            if(excludeRoleIds.contains(entity.getId())) return false;
        }
        if (domainId != null) {
            if(!domainId.equals(entity.getDomainId())) return false;
        }
        if (StringUtils.isNotBlank(description)) {
            if(!description.equals(entity.getDescription())) return false;
        }

        if (StringUtils.isNotBlank(code)) {
            if(!code.equals(entity.getCode())) return false;
        }
        return true;
    }
}
