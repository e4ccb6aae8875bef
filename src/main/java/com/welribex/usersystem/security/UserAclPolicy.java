/*
 * Decides whether a user may act on a resource by asking AclPolicy about several subjects in turn:
 * the shared everyone role, the user itself, each of its groups and each of its roles. The boolean
 * checks stop at the first subject that grants access. The filter and permission methods instead
 * gather results from all subjects and merge them. Methods for the current user first copy the
 * session's AuthenticatedUser into a domain User and then share the same logic. String overloads
 * pass subjects as URIs from ProtocolRegistry rather than as domain objects.
 */
package com.welribex.usersystem.security;

import com.welribex.framework.protocol.ProtocolRegistry;
import com.welribex.framework.security.AuthenticatedUser;
import com.welribex.framework.security.Group;
import com.welribex.framework.security.acl.IntegerPermission;
import com.welribex.framework.security.acl.permission.ExecutePermission;
import com.welribex.usersystem.domain.Role;
import com.welribex.usersystem.domain.User;
import com.welribex.usersystem.manager.UserSystemManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class UserAclPolicy {
	@Autowired
	private UserSystemManager userSystemManager;
	@Autowired
	private ProtocolRegistry protocolRegistry;
	@Autowired
	private AclPolicy aclPolicy;

	/**
	 * 所有用户角色
	 */
	Role everyone;

	/**
	 * 获取系统内所有登录认证用户,初始创建的角色 所有用户
	 * 
	 * @return Role
	 */
	Role getEveryone() {
		// The role is looked up by its fixed id and then kept; if the lookup returns null nothing
		// is cached, so later calls query the manager again.
		if (everyone == null) {
			everyone = userSystemManager.getRole("62356cd5f9a742b5a7669e4dbeb24667");
		}
		return everyone;
	}

	/**
	 * 检查当前登录用户是否有权访问给出资源
	 * 
	 * @param permission
	 *            权限需求 {@link IntegerPermission}
	 * @return 如果具备权限, 则返回<code>true</code>, 否则返回<code>false</code>
	 */
	public boolean checkCurrentUserPermission(Object resource, IntegerPermission permission) {
		// A null resource is denied before any ACL lookup or session access.
		if (resource == null) {
			return false;
		}
		// The everyone role is tried first, so a resource open to all users is granted without
		// reading the session.
		if (getEveryone() != null && checkAccess(getEveryone(), resource, permission)) {
			return true;
		}
		// Groups and roles are copied only when the session lists them, so a user whose groups or
		// roles are null gets none here.
		AuthenticatedUser user = UserSessionFactory.currentUser();
		User u = new User();
		u.setId(user.getUserId());
		u.setUserName(user.getUserName());
		u.setPersonId(user.getPersonId());
		u.setNickName(user.getNickName());
		if (user.getGroups() != null) {
			for (Group g : user.getGroups()) {
				u.addGroup(new User.GroupLink(g.getId(), g.getName()));
			}
		}
		if (user.getRoles() != null) {
			for (com.welribex.framework.security.Role r : user.getRoles()) {
				u.addRole(new User.RoleLink(r.getId(), r.getName()));
			}
		}
		// Delegating means the current user and an explicitly given user go through the same
		// subject order.
		return checkUserPermission(u, resource, permission);
	}

	/**
	 * 检查给出用户是否有权访问给出资源
	 * 
	 * @return 如果具备权限, 则返回<code>true</code>, 否则返回<code>false</code>
	 */
	public boolean checkUserPermission(User user, Object resource, IntegerPermission permission) {
		if (resource == null) {
			return false;
		}
		// Subjects are tried in the order everyone, user, groups, roles; the first grant returns
		// true and later subjects are not queried.
		if (getEveryone() != null && checkAccess(getEveryone(), resource, permission)) {
			return true;
		}
		if (checkAccess(user, resource, permission)) {
			return true;
		}
		for (Group group : user.getGroups()) {
			// Each link is copied into a new domain group holding only id and name, which is the
			// form checkAccess receives as subject.
			com.welribex.usersystem.domain.Group g = new com.welribex.usersystem.domain.Group();
			g.setId(group.getId());
			g.setName(group.getName());
			if (checkAccess(g, resource, permission)) {
				return true;
			}
		}
		for (com.welribex.framework.security.Role role : user.getRoles()) {
			Role r = new Role();
			r.setId(role.getId());
			r.setName(role.getName());
			if (checkAccess(r, resource, permission)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 获取权限控制中, 用户有给出权限的资源
	 */
	public Set<String> filterPermissionResources(User user, List<String> resources, IntegerPermission permission) {
		// All three arguments are required; a null one makes Assert throw IllegalArgumentException
		// before any lookup.
		Assert.notNull(user, "user is required.");
		Assert.notNull(resources, "resources is required.");
		Assert.notNull(permission, "permission is required.");
		// Each subject's allowed resources are unioned into a fresh HashSet, so a resource granted
		// by several subjects appears once; e.g. everyone grants [a], the user [b] and a group [a,
		// c], giving {a, b, c}.
		Set<String> permissionResources = filterPermission(protocolRegistry.getURI(getEveryone()), resources, permission);
		permissionResources = new HashSet<String>(CollectionUtils.union(permissionResources,
				filterPermission(protocolRegistry.getURI(user), resources, permission)));
		for (Group group : user.getGroups()) {
			com.welribex.usersystem.domain.Group g = new com.welribex.usersystem.domain.Group();
			g.setId(group.getId());
			g.setName(group.getName());
			permissionResources = new HashSet<String>(CollectionUtils.union(permissionResources,
					filterPermission(protocolRegistry.getURI(g), resources, permission)));
		}
		for (com.welribex.framework.security.Role role : user.getRoles()) {
			Role r = new Role();
			r.setId(role.getId());
			r.setName(role.getName());
			permissionResources = new HashSet<String>(CollectionUtils.union(permissionResources,
					filterPermission(protocolRegistry.getURI(r), resources, permission)));
		}
		return permissionResources;
	}

	/**
	 * 获取当前登录用户有给定权限的资源集合
	 */
	public Set<String> filterCurrentUserPermissionResources(List<String> resources, IntegerPermission permission) {
		// Builds the same domain User as the object-based check, groups and roles included, before
		// filtering.
		AuthenticatedUser user = UserSessionFactory.currentUser();
		User u = new User();
		u.setId(user.getUserId());
		u.setUserName(user.getUserName());
		u.setPersonId(user.getPersonId());
		u.setNickName(user.getNickName());
		if (user.getGroups() != null) {
			for (Group g : user.getGroups()) {
				u.addGroup(new User.GroupLink(g.getId(), g.getName()));
			}
		}
		if (user.getRoles() != null) {
			for (com.welribex.framework.security.Role r : user.getRoles()) {
				u.addRole(new User.RoleLink(r.getId(), r.getName()));
			}
		}
		return filterPermissionResources(u, resources, permission);
	}

	/**
	 * Subjects are passed as the URI strings produced by protocolRegistry.
	 */
	private Set<String> filterPermission(String subject, List<String> resources, IntegerPermission permission) {
		return aclPolicy.filterPermissionResources(subject, resources, permission);
	}

	/**
	 * 检查当前登录用户是否有权访问给出资源
	 * 
	 * @param permission
	 *            权限需求
	 * @return 如果具备权限, 则返回<code>true</code>, 否则返回<code>false</code>
	 */
	public boolean checkCurrentUserPermission(String resource, int permission) {
		if (resource == null) {
			return false;
		}
		// Unlike the object overloads, this path works on subject URI strings and an int
		// permission value, matching aclPolicy's string-based check.
		if (getEveryone() != null && checkAccess(protocolRegistry.getURI(getEveryone()), resource, permission)) {
			return true;
		}
		AuthenticatedUser user = UserSessionFactory.currentUser();
		User u = new User();
		u.setId(user.getUserId());
		u.setUserName(user.getUserName());
		u.setPersonId(user.getPersonId());
		u.setNickName(user.getNickName());
		// The temporary User holds only identity fields; groups and roles are read straight from
		// the session user below.
		if (checkAccess(protocolRegistry.getURI(u), resource, permission)) {
			return true;
		}
		for (Group group : user.getGroups()) {
			com.welribex.usersystem.domain.Group g = new com.welribex.usersystem.domain.Group();
			g.setId(group.getId());
			g.setName(group.getName());
			if (checkAccess(protocolRegistry.getURI(g), resource, permission)) {
				return true;
			}
		}
		for (com.welribex.framework.security.Role role : user.getRoles()) {
			Role r = new Role();
			r.setId(role.getId());
			r.setName(role.getName());
			if (checkAccess(protocolRegistry.getURI(r), resource, permission)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 检查当前登录用户是否具备对给出资源的执行权限
	 * 
	 * @return 如果具备权限, 则返回<code>true</code>, 否则返回<code>false</code>
	 */
	public boolean checkCurrentUserPermission(String resource) {
		// Passes the execute permission as its int value, so the URI-based check is used.
		return checkCurrentUserPermission(resource, ExecutePermission.INSTANCE.powerValue());
	}

	/**
	 * 检查当前登录用户是否有权访问给出资源
	 */
	public boolean checkCurrentUserPermission(Object object) {
		// Passes ExecutePermission itself, so the object-based check is used, including the
		// session user's groups and roles.
		return checkCurrentUserPermission(object, ExecutePermission.INSTANCE);
	}

	/**
	 * 获取当前用户对给定资源的权限
	 */
	public IntegerPermission getCurrentUserPermission(Object object) {
		// The result starts from the user's own permission and is merged by union with each
		// group's, each role's and, if found, the everyone role's; nothing stops the loops early,
		// so every grant counts.
		AuthenticatedUser user = UserSessionFactory.currentUser();
		User u = new User();
		u.setId(user.getUserId());
		u.setUserName(user.getUserName());
		u.setPersonId(user.getPersonId());
		u.setNickName(user.getNickName());
		IntegerPermission p = getPermission(u, object);
		for (Group group : user.getGroups()) {
			com.welribex.usersystem.domain.Group g = new com.welribex.usersystem.domain.Group();
			g.setId(group.getId());
			g.setName(group.getName());
			p = p.union(getPermission(g, object));
		}
		for (com.welribex.framework.security.Role role : user.getRoles()) {
			Role r = new Role();
			r.setId(role.getId());
			r.setName(role.getName());
			p = p.union(getPermission(r, object));
		}
		if (getEveryone() != null) {
			p = p.union(getPermission(getEveryone(), object));
		}
		return p;
	}

	/**
	 * Computes the same merged permission as getCurrentUserPermission, but from the given user's
	 * own groups and roles instead of the session's.
	 */
	public IntegerPermission getUserPermission(User user, Object object) {
		IntegerPermission p = getPermission(user, object);
		for (Group group : user.getGroups()) {
			com.welribex.usersystem.domain.Group g = new com.welribex.usersystem.domain.Group();
			g.setId(group.getId());
			g.setName(group.getName());
			p = p.union(getPermission(g, object));
		}
		for (com.welribex.framework.security.Role role : user.getRoles()) {
			Role r = new Role();
			r.setId(role.getId());
			r.setName(role.getName());
			p = p.union(getPermission(r, object));
		}
		if (getEveryone() != null) {
			p = p.union(getPermission(getEveryone(), object));
		}
		return p;
	}

	/**
	 * 检查给出主题对给出资源是否具备需求权限
	 * 
	 * @param subject
	 *            权限主题
	 * @param resource
	 *            检查的资源对象
	 * @param permission
	 *            需求权限.
	 * 
	 * @return 如果具备权限, 则返回<code>true</code>, 否则返回<code>false</code>
	 */
	public boolean checkAccess(Object subject, Object resource, IntegerPermission permission) {
		// Thin delegates to AclPolicy: the object forms take domain subjects, the string forms
		// take URIs with an int permission value.
		return aclPolicy.checkAccess(subject, resource, permission);
	}

	public boolean checkAccess(String subject, String resource, int permission) {
		return aclPolicy.checkAccess(subject, resource, permission);
	}

	public IntegerPermission getPermission(Object subject, Object resource) {
		return aclPolicy.getPermission(subject, resource);
	}

	public int getPermission(String subject, String resource) {
		return aclPolicy.getPermission(subject, resource);
	}
}
