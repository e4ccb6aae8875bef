/*
 * Persists User entities through Hibernate and, on update, reconciles the user's accounts, role
 * links and group links with what is already stored. updateObject loads each stored child
 * collection by owner id, rebuilds the user's collections so that children already stored are
 * represented by their loaded instances, and deletes stored children the user no longer carries.
 * Only then does it hand the user to the inherited update.
 */
package com.welribex.usersystem.dao.impl;

import com.google.common.collect.Maps;
import com.welribex.framework.dao.DomainObjectDao;
import com.welribex.framework.dao.hibernate.BaseHibernateDaoSupport;
import com.welribex.framework.util.UUID;
import com.welribex.usersystem.domain.User;
import com.welribex.usersystem.domain.User.Account;
import com.welribex.usersystem.domain.User.GroupLink;
import com.welribex.usersystem.domain.User.RoleLink;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;

public class HibernateUserDao extends BaseHibernateDaoSupport<User> implements DomainObjectDao<User> {

	@Resource(name = "us.userRoleDao")
	DomainObjectDao<User.RoleLink> userRoleDao;
	@Resource(name = "us.userGroupDao")
	DomainObjectDao<User.GroupLink> userGroupDao;
	@Resource(name = "us.accountDao")
	DomainObjectDao<User.Account> accountDao;

	public HibernateUserDao(Class<User> entityClass) {
		super(entityClass);
	}

	/**
	 * Hibernate load may return an uninitialized proxy, so a missing id can surface only when the
	 * returned account is first read.
	 */
	public Account getAccount(String accountId) {
		return this.getHibernateTemplate().load(User.Account.class, accountId);
	}

	/*
	 * 更新用户及用户-角色关联，用户-组关联
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void updateObject(User object) {
		List<Account> accounts = accountDao.findByProperty("ownerUser.id", object.getId());
		Map<String,Account> accountMap = Maps.newHashMap();
		for (Account account : accounts) {
			accountMap.put(account.getId(), account);
		}
		//更新User相关的Account
		Collection<Account> accountList = new ArrayList<Account>();
		for (Account a : object.getAccounts()) {
			if(accountMap.containsKey(a.getId())){
				//已经存在的数据不变
				Account account = accountMap.get(a.getId());
				// An incoming account whose id is already stored is replaced by the stored
				// instance, so field changes on the incoming copy are not written. The contains
				// check drops repeats when the user lists the same id twice.
				if(!accountList.contains(account)){
					accountList.add(account);
				}
			}else{
				//新增数据非空id标记
				if(StringUtils.isBlank(a.getId())){
					a.setId(UUID.generateUUID());
				}
				if(a.getOwnerUser() == null){
					a.setOwnerUser(object);
				}
				accountList.add(a);
			}
		}
		// This runs only after accountList is complete. For example, an account with id A that is
		// stored but no longer among the user's accounts is deleted.
		for (Entry<String, Account> entry : accountMap.entrySet()) {
			if(!accountList.contains(entry.getValue())){
				//原有的Account，在更新后的User对象中不存在，需要物理删除
				accountDao.deleteObject(entry.getValue());
			}
		}
		object.setAccounts(accountList);
		
		//更新User相关的RoleLink
		List<RoleLink> roleLinks = userRoleDao.findByProperty("ownerUser.id", object.getId());
		Map<String,RoleLink> roleLinkMap = Maps.newHashMap();
		for (RoleLink roleLink : roleLinks) {
			roleLinkMap.put(roleLink.getId(), roleLink);
		}
		
		//更新User相关的GroupLink中
		List<GroupLink> groupLinks = userGroupDao.findByProperty("ownerUser.id", object.getId());
		Map<String,GroupLink> groupLinkMap = Maps.newHashMap();
		for (GroupLink groupLink : groupLinks) {
			groupLinkMap.put(groupLink.getId(), groupLink);
		}
		//更新UserGroupAssociations
		Collection<RoleLink> rLinks = new ArrayList<RoleLink>();
		Collection<GroupLink> gLinks = new ArrayList<GroupLink>();
		// Group links follow the same pattern as accounts, except that new links get no generated
		// id and no owner.
		for (GroupLink groupLink : object.getGroups()) {
			if(groupLinkMap.containsKey(groupLink.getId())){
				GroupLink link = groupLinkMap.get(groupLink.getId());
				if(!gLinks.contains(link)){
					gLinks.add(link);
				}
			}else{
				gLinks.add(groupLink);
			}
		}
		object.setGroups(gLinks);
		
		// Deletion is decided by linkId, not by id. A stored link is removed when its linkId is
		// not among the non-blank linkIds of the rebuilt list, so a stored link with a blank
		// linkId is always removed.
		List<String> groupLinkIds = new ArrayList<String>();
		for (GroupLink gl : gLinks) {
			if(StringUtils.isNotBlank(gl.getLinkId()))
				groupLinkIds.add(gl.getLinkId());
		}
		for (GroupLink gl : groupLinks) {
			if(!groupLinkIds.contains(gl.getLinkId()))
				userGroupDao.deleteObject(gl);
		}
		
		//更新UserRoleAssociations
		for (RoleLink roleLink : object.getRoles()) {
			if(roleLinkMap.containsKey(roleLink.getId())){
				RoleLink link = roleLinkMap.get(roleLink.getId());
				if(!rLinks.contains(link)){
					rLinks.add(link);
				}
			}else{
				rLinks.add(roleLink);
			}
		}
		object.setRoles(rLinks);

		List<String> roleLinkIds = new ArrayList<String>();
		for (RoleLink rl : rLinks) {
			if(StringUtils.isNotBlank(rl.getLinkId()))
				roleLinkIds.add(rl.getLinkId());
		}
		for (RoleLink rl : roleLinks) {
			if(!roleLinkIds.contains(rl.getLinkId()))
				userRoleDao.deleteObject(rl);
		}
		
		// The inherited update runs last, after the child deletions, with the rebuilt collections
		// already set on the user.
		super.updateObject(object);
	}
}
