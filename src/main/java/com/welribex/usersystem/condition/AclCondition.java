/*
 * Filters ACLs by subject and resource, each given as a single value or as a collection of allowed
 * values. The same filter is applied three ways: in memory through accept, as a MongoDB query
 * document, and as Hibernate criteria. Blank single values and empty collections impose no
 * restriction.
 */
package com.welribex.usersystem.condition;

import com.welribex.framework.dao.hibernate.HibernateCondition;
import com.welribex.framework.dao.mongo.MongoDBCondition;
import com.welribex.framework.dao.util.PredicateCondition;
import com.welribex.usersystem.domain.Acl;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.lang.StringUtils;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;

public class AclCondition extends PredicateCondition<Acl> implements MongoDBCondition, HibernateCondition {

	private Collection<String> subjects;
	private Collection<String> resources;
	private String subject;
	private String resource;

	/**
	 * Created lazily so callers can add to the returned collection. The populate methods call
	 * these getters, so they leave empty lists behind as a side effect.
	 */
	public Collection<String> getSubjects() {
		
		if(subjects == null){
			subjects = new ArrayList<String>();
		}
		return subjects;
	}

	public void setSubjects(Collection<String> subjects) {
		this.subjects = subjects;
	}
	
	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getResource() {
		return resource;
	}

	public void setResource(String resource) {
		this.resource = resource;
	}

	public Collection<String> getResources() {
		
		if(resources == null){
			resources = new ArrayList<String>();
		}
		return resources;
	}

	public void setResources(Collection<String> resources) {
		this.resources = resources;
	}

	@Override
	public boolean accept(Acl acl) {
		// A blank subject or resource is skipped, so it matches every ACL.
		if (StringUtils.isNotBlank(subject) && !subject.equals(acl.getSubject())) {
			return false;
		}

		if (StringUtils.isNotBlank(resource) && !resource.equals(acl.getResource())) {
			return false;
		}
		
		// A non-empty collection must contain the value; an empty one filters nothing, as in the
		// stores. When both the single field and the collection are set, both must match.
		if (subjects != null && !subjects.isEmpty() && !subjects.contains(acl.getSubject())) {
			return false;
		}

		if (resources != null && !resources.isEmpty() && !resources.contains(acl.getResource())) {
			return false;
		}
		
		return true;
	}

	@Override
	public void populateQueryDBObject(DBObject query) {

		if (StringUtils.isNotBlank(subject)) {
			query.put("subject", subject);
		}

		if (StringUtils.isNotBlank(resource)) {
			query.put("resource", resource);
		}

		// Reusing the "subject" key replaces the exact match put above, so when both forms are set
		// only the collection applies in the Mongo query. For example, subject "a" with subjects
		// ["a","b"] ends as {subject: {$in: ["a","b"]}}.
		if (!getSubjects().isEmpty()) {
			query.put("subject", new BasicDBObject("$in", getSubjects()));
		}

		if (!getResources().isEmpty()) {
			query.put("resource", new BasicDBObject("$in", getResources()));
		}
		
	}

	@Override
	public void populateDetachedCriteria(DetachedCriteria dc) {
		if (StringUtils.isNotBlank(subject)) {
			dc.add(Restrictions.eq("subject", subject));
		}
		if (StringUtils.isNotBlank(resource)) {
			dc.add(Restrictions.eq("resource", resource));
		}
		
		if (!getSubjects().isEmpty()) {
			// The field is read directly because getSubjects() just above has made it non-null.
			// Both eq and in restrictions are added, so here, as in accept, both must hold.
			dc.add(Restrictions.in("subject", subjects));
		}

		if (!getResources().isEmpty()) {
			dc.add(Restrictions.in("resource", resources));
		}
	}
}
