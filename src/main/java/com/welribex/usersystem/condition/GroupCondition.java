/*
 * Filters groups by parent, exact or partial name, excluded ids, domain and the system flag. It
 * works either as a MongoDB query document or as an in-memory test. The two paths read name
 * differently, because the query matches it exactly and the test does not.
 */
package com.welribex.usersystem.condition;

import com.welribex.framework.dao.mongo.MongoDBCondition;
import com.welribex.framework.dao.util.PredicateCondition;
import com.welribex.usersystem.domain.Group;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class GroupCondition extends PredicateCondition<Group> implements MongoDBCondition {

	private String partWord;
	private String name;
	private String parentId;
	private Collection<String> excludeGroupIds;
	private Boolean system;
	private String domainId;
	
	public String getPartWord() {
		return partWord;
	}

	public void setPartWord(String partWord) {
		this.partWord = partWord;
	}
	
	public String getDomainId() {
		return domainId;
	}

	public void setDomainId(String domainId) {
		this.domainId = domainId;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public Boolean getSystem() {
		return system;
	}

	public void setSystem(Boolean system) {
		this.system = system;
	}

	/**
	 * Arrays.asList gives a fixed-size list, so adding through getExcludeGroupIds after this call
	 * throws UnsupportedOperationException.
	 */
	public void setExcludeGroupId(String... groupIds) {
		this.excludeGroupIds = Arrays.asList(groupIds);
	}

	public Collection<String> getExcludeGroupIds() {
		
		if(excludeGroupIds == null){
			excludeGroupIds = new ArrayList<String>();
		}
		return excludeGroupIds;
	}

	public void setExcludeGroupIds(Collection<String> excludeGroupIds) {
		this.excludeGroupIds = excludeGroupIds;
	}

	public void populateQueryDBObject(DBObject query) {
		
		if(StringUtils.isNotBlank(parentId)) {
			query.put("parentId", parentId);
		}
		
		// The field is tested, not the getter, so an exclusion is added only once a collection was
		// set or fetched. An empty collection adds {$nin: []}, which excludes nothing.
		if(excludeGroupIds != null) {
			query.put("id", new BasicDBObject("$nin", excludeGroupIds));
		}
		
		if(StringUtils.isNotBlank(partWord)) {
			Pattern pattern = Pattern.compile("^.*" + Pattern.quote(partWord) + ".*$", Pattern.CASE_INSENSITIVE);
			query.put("name", pattern);
		}
		
		// This uses the same "name" key as the partWord pattern, so an exact name replaces the
		// pattern when both are set. In accept, both must hold.
		if(StringUtils.isNotBlank(name)) {
			query.put("name", name);
		}
		
		// Only null skips the domain filter, so an empty string still filters.
		if(domainId != null) {
			query.put("domainId", domainId);
		}
		
		if(system != null) {
			if(system) {
				query.put("system", true);
			} else {
				// $ne true matches groups whose system field is false or absent.
				query.put("system", new BasicDBObject("$ne", true));
			}
			
		}

	}

	@Override
	public boolean accept(Group entity) {
		
		if(StringUtils.isNotBlank(parentId)) {
			if(!StringUtils.equals(entity.getParentId(), parentId)) {
				return false;
			}
		}
		
		if(StringUtils.isNotBlank(name)) {
			// In memory, name is a case-sensitive substring test.
			if(entity.getName().indexOf(name) == -1) {
				return false;
			}
		}
		
		if(StringUtils.isNotBlank(partWord) && !StringUtils.containsIgnoreCase(entity.getName(), partWord)) {
			return false;
		}
		
		if(excludeGroupIds != null && excludeGroupIds.contains(entity.getId())) {
			return false;
		}
		
		if(domainId != null && !domainId.equals(entity.getDomainId())) {
			return false;
		}
		
		// The Boolean is unboxed, so this compares values.
		if(system != null && entity.isSystem() != system) {
			return false;
		}
		
		return true;
	}

}
