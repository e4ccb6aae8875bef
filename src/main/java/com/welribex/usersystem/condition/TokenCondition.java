/*
 * Turns the owner and name filters set through the two setters into either a MongoDB query
 * document or a Hibernate criteria. Both populate methods read the same two fields, so one
 * condition object serves whichever store the caller queries.
 */
package com.welribex.usersystem.condition;

import com.welribex.framework.dao.hibernate.HibernateCondition;
import com.welribex.framework.dao.mongo.MongoDBCondition;
import com.mongodb.DBObject;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Restrictions;

/**
 * Token filter for both stores: owner matches exactly, name is a case-insensitive contains test.
 * Blank fields add nothing.
 */
public class TokenCondition implements MongoDBCondition, HibernateCondition {

	private String owner;
	private String name;

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public void populateQueryDBObject(DBObject query) {
		if(StringUtils.isNotBlank(owner)) {
			query.put("owner", owner);
		}
		if(StringUtils.isNotBlank(name)) {
			// Pattern.quote makes regex characters in the name literal, so a name of "a.b" matches
			// only that text and not "axb".
			query.put("name", Pattern.compile("^.*" + Pattern.quote(name) + ".*$", Pattern.CASE_INSENSITIVE));
		}
	}

	@Override
	public void populateDetachedCriteria(DetachedCriteria dc) {
		if(StringUtils.isNotBlank(owner)) {
			dc.add(Restrictions.eq("owner", owner));
		}
		if(StringUtils.isNotBlank(name)) {
			dc.add(Restrictions.ilike("name", name, MatchMode.ANYWHERE));
		}
	}

}
