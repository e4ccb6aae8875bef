/*
 * Holds optional filters for users and writes them into either a MongoDB query document or a
 * Hibernate criteria. Callers set any subset of fields, using whole-collection setters or the
 * varargs and add methods for ids, groups and roles. They then call populateQueryDBObject or
 * populateDetachedCriteria. Each filter that is set adds one constraint, and constraints combine
 * with AND. The two forms cover nearly the same filters, but only the MongoDB form reads
 * attributes and matches partWord against email and mobile.
 */
package com.welribex.usersystem.condition;

import com.welribex.framework.dao.hibernate.HibernateCondition;
import com.welribex.framework.dao.mongo.MongoDBCondition;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Restrictions;

public class UserCondition
        //  Implements both MongoDB and Hibernate conditions.
        implements MongoDBCondition, HibernateCondition {

    /**
     * Free-text term matched case-insensitively as a substring; a user passes if any one of the
     * searched fields matches.
     */
    private String partWord;
    private String personId;
    private String userName;

    private String nickName;


    private String email;

    private Boolean disabled;

    private Boolean locked;

    /**
     * Defaults to FALSE, so unless a caller sets it to TRUE or null, both forms leave out users
     * whose invalid flag is true.
     */
    private Boolean invalid = Boolean.FALSE;

    private Integer status;

    private String loginId;

    public String getDomainId() {
        return domainId;
    }

    public void setDomainId(String domainId) {
        this.domainId = domainId;
    }

    private String domainId;

    public Date getRegDateBegin() {
        return regDateBegin;
    }

    public void setRegDateBegin(Date regDateBegin) {
        this.regDateBegin = regDateBegin;
    }

    public Date getRegDateEnd() {
        return regDateEnd;
    }

    public void setRegDateEnd(Date regDateEnd) {
        this.regDateEnd = regDateEnd;
    }

    private Date regDateBegin;

    private Date regDateEnd;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPersonId() {
        return personId;
    }

    public void setPersonId(String personId) {
        this.personId = personId;
    }

    public String getLoginId() {
        return loginId;
    }

    public void setLoginId(String loginId) {
        this.loginId = loginId;
    }

    public Boolean getInvalid() {
        return invalid;
    }

    public void setInvalid(Boolean invalid) {
        this.invalid = invalid;
    }



    /**
     * Extra equality filters, used by the MongoDB form only and keyed by attribute name. The map
     * is non-null unless setAttributes is given null.
     */
    private Map<String, Object> attributes = new HashMap<>();

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public void clearAttributes() {
        attributes.clear();
    }

    /**
     * Same effect as addAttribute: puts the value under the name, replacing any earlier value for
     * that name.
     */
    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    public void addAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    public void setAttributes(Map<String, Object> attributes) {
        this.attributes = attributes;
    }

    /**
     * ids, personIds, groupIds and roleIds each disable their filter while null. A non-null empty
     * collection becomes an $in over no values in MongoDB, which matches no user.
     */
    private Collection<String> ids;

    private Collection<String> personIds;

    private Collection<String> groupIds;

    private Collection<String> roleIds;
    public Collection<String> getPersonIds() {
        return personIds;
    }

    public void setPersonIds(Collection<String> personIds) {
        this.personIds = personIds;
    }

    public Collection<String> getGroupIds() {
        return groupIds;
    }

    public void setGroupIds(Collection<String> groupIds) {
        this.groupIds = groupIds;
    }

    /**
     * Copies the values into an ArrayList so addGroupId can append later; setRoleId does the same
     * for roles.
     */
    public void setGroupId(String... values) {
        groupIds = new ArrayList<>(Arrays.asList(values));
    }

    public Collection<String> getRoleIds() {
        return roleIds;
    }

    public void setRoleIds(Collection<String> roleIds) {
        this.roleIds = roleIds;
    }

    public void setRoleId(String... values) {
        roleIds = new ArrayList<>(Arrays.asList(values));
    }

    public Collection<String> getIds() {
        return ids;
    }

    public void setIds(Collection<String> ids) {
        this.ids = ids;
    }

    /**
     * Fills ids, not a single userId field, with a fixed-size list from Arrays.asList.
     */
    public void setUserId(String... values) {
        ids = Arrays.asList(values);
    }

    public String getPartWord() {
        return partWord;
    }

    public void setPartWord(String partWord) {
        this.partWord = partWord;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public Boolean getDisabled() {
        return disabled;
    }

    public void setDisabled(Boolean disabled) {
        this.disabled = disabled;
    }

    public Boolean getLocked() {
        return locked;
    }

    public void setLocked(Boolean locked) {
        this.locked = locked;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    /**
     * Creates the list on first use, then appends, keeping duplicates. When roleIds came from
     * setRoleIds, the caller's own collection is appended to, so it must be modifiable; addGroupId
     * works the same way.
     */
    public void addRoleId(String... values) {
        if (roleIds == null) {
            roleIds = new ArrayList<>();
        }
        roleIds.addAll(Arrays.asList(values));

    }

    public void addGroupId(String... values) {
        if (groupIds == null) {
            groupIds = new ArrayList<>();
        }
        groupIds.addAll(Arrays.asList(values));

    }

    private String weixin;

    public String getWeixin() {
        return weixin;
    }

    public void setWeixin(String weixin) {
        this.weixin = weixin;
    }

    @Override
    public void populateQueryDBObject(DBObject query) {
        // Every key is put straight into the query, so a later put under the same key replaces an
        // earlier one. For example, personId below replaces the personIds $in when both are set.
        if (ids != null) {
            query.put("id", new BasicDBObject("$in", ids));
        }
        if (domainId != null) {
            query.put("domainId", domainId);
        }
        if (personIds != null) {
            query.put("personId", new BasicDBObject("$in", personIds));
        }
        if (StringUtils.isNotBlank(partWord)) {
            BasicDBList list = new BasicDBList();
            // Pattern.quote makes the term literal; with partWord "ann", a user whose nickName is
            // "Joanna" matches. The list goes under the single "$or" key.
            Pattern pattern = Pattern.compile("^.*" + Pattern.quote(partWord) + ".*$", Pattern.CASE_INSENSITIVE);
            list.add(new BasicDBObject("userName", pattern));
            list.add(new BasicDBObject("nickName", pattern));
            list.add(new BasicDBObject("email", pattern));
            list.add(new BasicDBObject("mobile", pattern));
            list.add(new BasicDBObject("description", pattern));
            query.put("$or", list);
        }
        // userName and nickName are keys separate from the $or, so they must hold in addition to
        // any partWord match.
        if (StringUtils.isNotBlank(userName)) {
            query.put("userName", Pattern.compile("^.*" + Pattern.quote(userName) + ".*$", Pattern.CASE_INSENSITIVE));
        }
        if (StringUtils.isNotBlank(nickName)) {
            query.put("nickName", Pattern.compile("^.*" + Pattern.quote(nickName) + ".*$", Pattern.CASE_INSENSITIVE));
        }
        if (disabled != null) {
            query.put("disabled", disabled);
        }
        if (locked != null) {
            query.put("locked", locked);
        }
        if (StringUtils.isNotBlank(weixin)) {
            query.put("weixin", weixin);
        }
        if (StringUtils.isNotBlank(personId)) {
            query.put("personId", personId);
        }
        if (StringUtils.isNotBlank(email)) {
            query.put("email", email);
        }
        // A value of TRUE requires invalid to be true; otherwise $ne true keeps users whose flag
        // is false or absent.
        if (invalid != null) {
            if (invalid == Boolean.TRUE) {
                query.put("invalid", Boolean.TRUE);
            } else {
                query.put("invalid", new BasicDBObject("$ne", Boolean.TRUE));
            }
        }
        if (status != null) {
            query.put("status", status);
        }
        if (groupIds != null) {
            // Dotted paths reach into embedded arrays: a user matches if any element of groups, or
            // of roles, has an id in the list.
            query.put("groups.id", new BasicDBObject("$in", groupIds));
        }
        if (roleIds != null) {
            query.put("roles.id", new BasicDBObject("$in", roleIds));
        }
        if (attributes != null) {
            // Each entry becomes an equality on "attributes.<name>"; an entry "level" → 3 adds
            // {"attributes.level": 3}.
            for (String attrName : attributes.keySet()) {
                query.put("attributes." + attrName, attributes.get(attrName));
            }
        }

        if (StringUtils.isNotBlank(loginId)) {
            query.put("accounts.loginId", loginId);
        }
        // Both dates go into one subdocument because separate puts on "regDate" would overwrite
        // each other.
        if (regDateBegin != null && regDateEnd != null) {
            BasicDBObject betweenQuery = new BasicDBObject();
            betweenQuery.put("$gte",regDateBegin);
            betweenQuery.put("$lte",regDateEnd);
            query.put("regDate",betweenQuery);
        } else if (regDateBegin != null) {
            query.put("regDate", new BasicDBObject("$gte",regDateBegin));
        } else if (regDateEnd != null) {
            query.put("regDate", new BasicDBObject("$lte",regDateEnd));
        }
    }

    @Override
    public void populateDetachedCriteria(DetachedCriteria criteria) {
        // Unlike the MongoDB form, the personIds in-restriction and the personId equality below
        // are separate restrictions, so both apply together.
        if (ids != null) {
            criteria.add(Restrictions.in("id", ids));
        }
        if (domainId != null) {
            criteria.add(Restrictions.eq("domainId", domainId));
        }
        if (personIds != null) {
            criteria.add(Restrictions.in("personId", personIds));
        }

        if (StringUtils.isNotBlank(loginId)) {
            // createCriteria joins the accounts association and matches loginId on the joined
            // entity; groups and roles below use the same pattern.
            criteria.createCriteria("accounts").add(Restrictions.eq("loginId", loginId));
        }

        if (StringUtils.isNotBlank(partWord)) {
            // Searches only userName, nickName and description here, not email or mobile as the
            // MongoDB form does.
            criteria.add(Restrictions.disjunction()
                    .add(Restrictions.ilike("userName", partWord, MatchMode.ANYWHERE))
                    .add(Restrictions.ilike("nickName", partWord, MatchMode.ANYWHERE))
                    .add(Restrictions.ilike("description", partWord, MatchMode.ANYWHERE)));
        }
        if (StringUtils.isNotBlank(userName)) {
            criteria.add(Restrictions.ilike("userName", userName, MatchMode.ANYWHERE));
        }
        if (StringUtils.isNotBlank(nickName)) {
            criteria.add(Restrictions.ilike("nickName", nickName, MatchMode.ANYWHERE));
        }
        if (disabled != null) {
            criteria.add(Restrictions.eq("disabled", disabled));
        }
        if (locked != null) {
            criteria.add(Restrictions.eq("locked", locked));
        }
        if (StringUtils.isNotBlank(personId)) {
            criteria.add(Restrictions.eq("personId", personId));
        }
        if (StringUtils.isNotBlank(weixin)) {
            criteria.add(Restrictions.eq("weixin", weixin));
        }


        if (StringUtils.isNotBlank(email)) {
            criteria.add(Restrictions.eq("email", email));
        }
        // Same rule as the MongoDB form: TRUE requires true, and any other non-null value excludes
        // rows whose invalid equals true.
        if (invalid != null) {
            if (invalid == Boolean.TRUE) {
                criteria.add(Restrictions.eq("invalid", invalid));
            } else {
                criteria.add(Restrictions.ne("invalid", Boolean.TRUE));
            }
        }

        if (status != null) {
            criteria.add(Restrictions.eq("status", status));
        }
        // Both ends are inclusive, as in the MongoDB form.
        if (regDateBegin != null) {
            criteria.add(Restrictions.ge("regDate", regDateBegin));
        }
        if (regDateEnd != null) {
            criteria.add(Restrictions.le("regDate", regDateEnd));
        }
        if (groupIds != null) {
            criteria.createCriteria("groups").add(Restrictions.in("id", groupIds));
        }
        if (roleIds != null) {
            criteria.createCriteria("roles").add(Restrictions.in("id", roleIds));
        }
    }
}
