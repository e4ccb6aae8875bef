/*
 * Restricts domains to those with a given parent id, either as a MongoDB query field or as an
 * in-memory test. A blank parent id matches every domain.
 */
package com.welribex.usersystem.condition;

import com.welribex.framework.dao.mongo.MongoDBCondition;
import com.welribex.framework.dao.util.PredicateCondition;
import com.welribex.usersystem.domain.Domain;
import com.mongodb.DBObject;

import org.apache.commons.lang3.StringUtils;

public class DomainCondition extends PredicateCondition<Domain> implements MongoDBCondition {

	private String parentId;

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	@Override
	public void populateQueryDBObject(DBObject query) {
		if(StringUtils.isNotBlank(parentId)) {
			query.put("parentId", parentId);
		}
	}

	@Override
	public boolean accept(Domain entity) {
		if(StringUtils.isNotBlank(parentId)) {
			// Comparing from the set value means an entity with a null parent fails the test
			// instead of throwing.
			if(!parentId.equals(entity.getParentId())) {
				return false;
			}
		}
		return true;
	}
}
