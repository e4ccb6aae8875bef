/*
 * Holds optional filters for log entries and turns them into either a MongoDB query document or a
 * Hibernate criteria, so one filter object can drive both stores. Callers set any subset of
 * fields, then pass a query or criteria to populateQueryDBObject or populateDetachedCriteria. Each
 * filter that is set adds one constraint, and all constraints combine with AND. String filters are
 * skipped when null or blank, but domainId is skipped only when null, so an empty domainId still
 * filters.
 */
package com.welribex.usersystem.condition;

import com.welribex.framework.dao.hibernate.HibernateCondition;
import com.welribex.framework.dao.mongo.MongoDBCondition;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.Date;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Restrictions;

public class LogCondition
        //  Implements both MongoDB and Hibernate conditions.
        implements MongoDBCondition, HibernateCondition {

    /**
     * Free-text term matched case-insensitively as a substring of userName, description, address,
     * source or event; a record passes if any one of those fields matches.
     */
    private String partWord;

    private String userId;

    private String event;

    /**
     * Together with timeEnd, bounds time inclusively; either end may be null to leave that side
     * open.
     */
    private Date timeBegin;

    private Date timeEnd;

    private String address;

    private String source;
    private String domainId;

    public String getDomainId() {
        return domainId;
    }

    public void setDomainId(String domainId) {
        this.domainId = domainId;
    }

    public String getPartWord() {
        return partWord;
    }

    public void setPartWord(String partWord) {
        this.partWord = partWord;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public Date getTimeBegin() {
        return timeBegin;
    }

    public void setTimeBegin(Date timeBegin) {
        this.timeBegin = timeBegin;
    }

    public Date getTimeEnd() {
        return timeEnd;
    }

    public void setTimeEnd(Date timeEnd) {
        this.timeEnd = timeEnd;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    @Override
    public void populateQueryDBObject(DBObject query) {
        // The term goes through Pattern.quote, so regex characters in it match literally: for
        // partWord "a.b" the pattern matches "xa.by" but not "xaxby". The list is stored under the
        // single "$or" key, so any other $or put into the same query replaces it.
        if (StringUtils.isNotBlank(partWord)) {
            BasicDBList list = new BasicDBList();
            Pattern pattern = Pattern.compile("^.*" + Pattern.quote(partWord) + ".*$", Pattern.CASE_INSENSITIVE);

            list.add(new BasicDBObject("userName", pattern));
            list.add(new BasicDBObject("description", pattern));
            list.add(new BasicDBObject("address", pattern));
            list.add(new BasicDBObject("source", pattern));
            list.add(new BasicDBObject("event", pattern));
            query.put("$or", list);
        }
        // These exact-match filters apply in addition to the partWord $or, so a record must
        // satisfy both.
        if (StringUtils.isNotBlank(userId)) {
            query.put("userId", userId);
        }
        if (StringUtils.isNotBlank(event)) {
            query.put("event", event);
        }
        if (StringUtils.isNotBlank(address)) {
            query.put("address", address);
        }
        if (StringUtils.isNotBlank(source)) {
            query.put("source", source);
        }
        // Both bounds share one subdocument because a second put on "time" would replace the
        // first. With both dates set the query gets {"time": {"$gte": timeBegin, "$lte":
        // timeEnd}}; with only timeBegin it gets {"time": {"$gte": timeBegin}}.
        if (timeBegin != null && timeEnd != null) {
            BasicDBObject betweenQuery = new BasicDBObject();
            betweenQuery.put("$gte",timeBegin);
            betweenQuery.put("$lte",timeEnd);
            query.put("time",betweenQuery);
        } else if (timeBegin != null) {
            query.put("time", new BasicDBObject("$gte",timeBegin));
        } else if (timeEnd != null) {
            query.put("time", new BasicDBObject("$lte",timeEnd));
        }
        if (domainId != null) {
            query.put("domainId", domainId);
        }
    }

    @Override
    public void populateDetachedCriteria(DetachedCriteria criteria) {
        if (domainId != null) {
            criteria.add(Restrictions.eq("domainId", domainId));
        }
        if (StringUtils.isNotBlank(partWord)) {
            // ilike with MatchMode.ANYWHERE gives the same case-insensitive substring test as the
            // MongoDB regex, over the same five fields, grouped in one disjunction so a match in
            // any single field is enough.
            Disjunction disjunction = Restrictions.disjunction();
            disjunction.add(Restrictions.ilike("userName", partWord,  MatchMode.ANYWHERE));
            disjunction.add(Restrictions.ilike("description", partWord,  MatchMode.ANYWHERE));
            disjunction.add(Restrictions.ilike("address", partWord,  MatchMode.ANYWHERE));
            disjunction.add(Restrictions.ilike("source", partWord,  MatchMode.ANYWHERE));
            disjunction.add(Restrictions.ilike("event", partWord,  MatchMode.ANYWHERE));
            criteria.add(disjunction);
        }
        if (StringUtils.isNotBlank(userId)) {
            criteria.add(Restrictions.eq("userId", userId));
        }
        if (StringUtils.isNotBlank(event)) {
            criteria.add(Restrictions.eq("event", event));
        }
        if (StringUtils.isNotBlank(address)) {
            criteria.add(Restrictions.eq("address", address));
        }
        if (StringUtils.isNotBlank(source)) {
            criteria.add(Restrictions.eq("source", source));
        }
        // Added as two separate restrictions, since criteria restrictions do not overwrite each
        // other; both bounds stay inclusive, like the $gte/$lte form.
        if (timeBegin != null) {
            criteria.add(Restrictions.ge("time", timeBegin));
        }
        if (timeEnd != null) {
            criteria.add(Restrictions.le("time", timeEnd));
        }
    }
}
