/*
 * Filters devices by owner person id, platform and a word found in the name or model. It builds
 * either a MongoDB query document or Hibernate criteria from the same fields. Each criterion
 * applies only when set, and all criteria that are set must hold.
 */
package com.welribex.usersystem.condition;

import com.welribex.framework.dao.hibernate.HibernateCondition;
import com.welribex.framework.dao.mongo.MongoDBCondition;
import com.welribex.usersystem.domain.Device;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Restrictions;

public class DeviceCondition implements MongoDBCondition, HibernateCondition {
	
	private String personId;
	private Device.Platform platform;
	private String partWord;
	
	public String getPersonId() {
		return personId;
	}
	
	public void setPersonId(String personId) {
		this.personId = personId;
	}
	
	public Device.Platform getPlatform() {
		return platform;
	}
	
	public void setPlatform(Device.Platform platform) {
		this.platform = platform;
	}
	
	/**
	 * A blank string leaves the current platform as it was rather than clearing it. A name that is
	 * not a Platform constant makes valueOf throw IllegalArgumentException.
	 */
	public void setPlatform(String platform) {
		if(StringUtils.isNotBlank(platform)) {
			this.platform = Device.Platform.valueOf(platform);
		} 
	}
	
	public String getPartWord() {
		return partWord;
	}

	public void setPartWord(String partWord) {
		this.partWord = partWord;
	}

	@Override
	public void populateQueryDBObject(DBObject query) {
		if(StringUtils.isNotBlank(personId)) {
			query.put("personId", personId);
		}
		
		if(StringUtils.isNotBlank(partWord)) {
			BasicDBList list = new BasicDBList();
			// Pattern.quote makes the word literal, so "a.b" matches only that text. With ".*" on
			// both sides and CASE_INSENSITIVE, this is a case-insensitive contains test.
			list.add(new BasicDBObject("name", Pattern.compile("^.*" + Pattern.quote(partWord) + ".*$", Pattern.CASE_INSENSITIVE)));
			list.add(new BasicDBObject("model", Pattern.compile("^.*" + Pattern.quote(partWord) + ".*$", Pattern.CASE_INSENSITIVE)));
			query.put("$or", list);
		}
		
		if(platform != null) {
			// Mongo is given the constant's name as a string, while the Hibernate branch compares
			// the enum itself.
			query.put("platform", platform.name());
		}
	}

	@Override
	public void populateDetachedCriteria(DetachedCriteria dc) {
		if(StringUtils.isNotBlank(personId)) {
			dc.add(Restrictions.eq("personId", personId));
		}
		
		if(StringUtils.isNotBlank(partWord)) {
			// ilike with ANYWHERE gives the same case-insensitive contains test as the Mongo
			// regex, on either field.
			dc.add(Restrictions.disjunction()
					.add(Restrictions.ilike("name", partWord, MatchMode.ANYWHERE))
					.add(Restrictions.ilike("model", partWord, MatchMode.ANYWHERE)));
		}
		
		if(platform != null) {
			dc.add(Restrictions.eq("platform", platform));
		}
		
	}

}
