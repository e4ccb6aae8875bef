/*
 * Manages domains, persons, roles, groups, users, logs, tokens and devices, with each entity's
 * create, read, update, delete and query methods passed to its own injected DomainObjectDao. The
 * class runs read-only transactions by default, and the methods marked @Transactional switch to
 * writable ones. User lookups resolve the User.SYSTEM and User.ANONYMOUS constants in memory
 * instead of querying. The role and group link methods load a user through getUser, change its
 * links in memory, then save the whole user with updateUser. Several methods build a condition
 * object and pass it to findAllByCondition.
 */
package com.welribex.usersystem.manager;

import com.welribex.framework.annotation.DomainEngine;
import com.welribex.framework.annotation.DomainEngine.C;
import com.welribex.framework.annotation.DomainEngine.D;
import com.welribex.framework.annotation.DomainEngine.R;
import com.welribex.framework.annotation.DomainEngine.U;
import com.welribex.framework.dao.DomainObjectDao;
import com.welribex.framework.dao.util.PaginationSupport;
import com.welribex.framework.dao.util.Range;
import com.welribex.framework.dao.util.Sorter;
import com.welribex.framework.events.EventMethod;
import com.welribex.framework.exception.BusinessException;
import com.welribex.framework.util.UUID;
import com.welribex.usersystem.condition.DeviceCondition;
import com.welribex.usersystem.condition.DomainCondition;
import com.welribex.usersystem.condition.GroupCondition;
import com.welribex.usersystem.condition.LogCondition;
import com.welribex.usersystem.condition.RoleCondition;
import com.welribex.usersystem.condition.TokenCondition;
import com.welribex.usersystem.condition.UserCondition;
import com.welribex.usersystem.domain.Device;
import com.welribex.usersystem.domain.Domain;
import com.welribex.usersystem.domain.Group;
import com.welribex.usersystem.domain.Log;
import com.welribex.usersystem.domain.Person;
import com.welribex.usersystem.domain.Role;
import com.welribex.usersystem.domain.Token;
import com.welribex.usersystem.domain.User;
import com.welribex.usersystem.domain.User.Account;
import com.welribex.usersystem.domain.User.Account.Status;
import com.welribex.usersystem.domain.User.GroupLink;
import com.welribex.usersystem.domain.User.RoleLink;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;

/**
 * 用户系统Manager。
 */
@DomainEngine(types = { Person.class, User.class, Group.class, Role.class,
		Token.class, Domain.class, Log.class, Token.class })
@Transactional(readOnly = true)
public class UserSystemManager {

	// Used by getUserByUserName and getUserByLoginId to report when a lookup that should be unique
	// matches more than one user.
	private final Logger logger = LoggerFactory
			.getLogger(UserSystemManager.class);

	// Each DAO is injected by its Spring bean name through @Resource and serves exactly one entity
	// type.
	@Resource(name = "us.roleDao")
	private DomainObjectDao<Role> roleDao;

	@Resource(name = "us.groupDao")
	private DomainObjectDao<Group> groupDao;

	@Resource(name = "us.personDao")
	private DomainObjectDao<Person> personDao;

	@Resource(name = "us.domainDao")
	private DomainObjectDao<Domain> domainDao;

	@Resource(name = "us.logDao")
	private DomainObjectDao<Log> logDao;

	@Resource(name = "us.tokenDao")
	private DomainObjectDao<Token> tokenDao;

	@Resource(name = "us.userDao")
	private DomainObjectDao<User> userDao;

	@Resource(name = "us.deviceDao")
	private DomainObjectDao<Device> deviceDao;

	/**
	 * Domain
	 */
	@C(type = Domain.class)
	@Transactional
	public String createDomain(Domain object) {
		// Only a null id gets a new UUID, so an empty-string id is kept as given; createUser
		// instead uses isBlank and also replaces blank ids.
		if (object.getId() == null) {
			object.setId(UUID.generateUUID());
		}
		// Returns whatever createObject returns, whereas createPerson ignores the DAO result and
		// returns the object's own id.
		return domainDao.createObject(object);
	}

	@U(type = Domain.class)
	@Transactional
	public void updateDomain(Domain object) {
		domainDao.updateObject(object);
	}

	@EventMethod
	@D(type = Domain.class)
	@Transactional
	public void deleteDomain(Domain object) {
		domainDao.deleteObject(object);
	}

	@R(type = Domain.class)
	public Domain getDomainById(String id) {
		return domainDao.loadObject(id);
	}

	public Domain getDomainByParentId(String parentId) {
		return domainDao.findObject("parentId", parentId);
	}

	public Domain getDomainByOwner(String owner) {
		return domainDao.findObject("owner", owner);
	}

	public List<Domain> listDomains(DomainCondition condition) {
		return domainDao.findAllByCondition(condition);
	}

	public List<Domain> getAllDomains() {
		return domainDao.findAll();
	}

	public PaginationSupport<Domain> searchDomains(DomainCondition condition,
			Range range, Sorter sorter) {
		return domainDao.findByCondition(condition, range, sorter);
	}

	@EventMethod("deletealldomain")
	@Transactional
	public void deleteAllDomains() {
		domainDao.deleteAll();
	}

	/**
	 * Person
	 */
	@EventMethod("createperson")
	@C(type = Person.class)
	@Transactional
	public String createPerson(Person object) {
		if (object.getId() == null) {
			object.setId(UUID.generateUUID());
		}
		// The DAO result is discarded; the caller gets the id set on the object, either its own or
		// the one generated just above.
		personDao.createObject(object);
		return object.getId();
	}

	@EventMethod("updateperson")
	@U(type = Person.class)
	@Transactional
	public void updatePerson(Person object) {
		personDao.updateObject(object);
	}

	@EventMethod("deleteperson")
	@D(type = Person.class)
	@Transactional
	public void deletePerson(Person object) {
		// The null guard lets deletePersonById pass a lookup result straight through; when that
		// lookup yields null, nothing is deleted.
		if (object != null) {
			personDao.deleteObject(object);
		}
	}

	// Publishes under the same event name as deletePerson.
	@EventMethod("deleteperson")
	@Transactional
	public void deletePersonById(String id) {
		deletePerson(getPersonById(id));
	}

	public Person getPersonById(String id) {
		return personDao.loadObject(id);
	}

	public List<Person> getAllPersons() {
		return personDao.findAll();
	}

	@EventMethod("deleteallperson")
	@Transactional
	public void deleteAllPersons() {
		personDao.deleteAll();
	}

	/**
	 * Role 角色
	 */
	@C(type = Role.class)
	@Transactional
	@EventMethod
	public String createRole(Role object) {
		if (object.getId() == null) {
			object.setId(UUID.generateUUID());
		}
		return roleDao.createObject(object);
	}

	@U(type = Role.class)
	@Transactional
	@EventMethod
	public void updateRole(Role object) {
		roleDao.updateObject(object);
	}

	@EventMethod
	@D(type = Role.class)
	@Transactional
	public void deleteRole(Role object) {
		roleDao.deleteObject(object);
	}

	@R(type = Role.class)
	public Role getRole(String id) {
		return roleDao.loadObject(id);
	}

	public List<Role> listRoles(RoleCondition condition) {
		return roleDao.findAllByCondition(condition);
	}
	
	public int countRoles(RoleCondition condition){
	    return roleDao.countByCondition(condition);
    }

	public List<Role> getAllRoles() {
		return roleDao.findAll();
	}

	public PaginationSupport<Role> searchRoles(RoleCondition condition,
			Range range, Sorter sorter) {
		return roleDao.findByCondition(condition, range, sorter);
	}

	@EventMethod
	@Transactional
	public void deleteAllRoles() {
		roleDao.deleteAll();
	}

	public Role getRoleByName(final String name) {
		if (name == null) {
			return null;
		}
		// Loads every role and scans them in memory, returning the first role whose name equals
		// the argument exactly (case-sensitive), or null when none match.
		return (Role) CollectionUtils.find(getAllRoles(), new Predicate() {

			@Override
			public boolean evaluate(Object object) {
				return name.equals(((Role) object).getName());
			}

		});
	}

	// Returns an empty list when the user is unknown; otherwise it makes one getRole call per
	// RoleLink, in link order, and adds whatever each call returns.
	public List<Role> getRolesByUserId(String userId) {
		List<Role> list = new ArrayList<Role>();
		User user = getUser(userId);
		if (user != null) {
			for (RoleLink p : user.getRoles()) {
				Role role = getRole(p.getId());
				list.add(role);
			}
		}
		return list;
	}

	/**
	 * 用户组
	 */
	@EventMethod
	@C(type = Group.class)
	@Transactional
	public String createGroup(Group entity) {
		// No id is generated here, unlike the other create methods, so the group goes to the DAO
		// with whatever id it already has.
		return groupDao.createObject(entity);
	}

	@EventMethod
	@U(type = Group.class)
	@Transactional
	public void updateGroup(Group entity) {
		groupDao.updateObject(entity);
	}

	@EventMethod
	@D(type = Group.class)
	@Transactional
	public void deleteGroup(Group entity) {
		groupDao.deleteObject(entity);
	}

	@EventMethod
	@Transactional
	public void deleteGroupById(String id) {
		deleteGroup(getGroup(id));
	}

	@EventMethod
	@R(type = Group.class)
	public Group getGroup(String id) {
		return groupDao.loadObject(id);
	}

	public List<Group> getAllGroups() {
		return groupDao.findAll();
	}

	public List<Group> listGroups(GroupCondition condition) {
		return groupDao.findAllByCondition(condition);
	}
	
	public int countGroups(GroupCondition condition){
	    return groupDao.countByCondition(condition);
    }

	public PaginationSupport<Group> searchGroups(GroupCondition condition,
			Range range, Sorter sorter) {
		return groupDao.findByCondition(condition, range, sorter);
	}

	@EventMethod("deleteallgroup")
	@Transactional
	public void deleteAllGroups() {
		groupDao.deleteAll();
	}

	public Group getGroupByName(final String name) {
		if (name == null) {
			return null;
		}
		// Same in-memory scan as getRoleByName: all groups are loaded and the first exact,
		// case-sensitive name match wins, or null.
		return (Group) CollectionUtils.find(getAllGroups(), new Predicate() {

			@Override
			public boolean evaluate(Object object) {
				return name.equals(((Group) object).getName());
			}

		});
	}

	// Makes one getGroup call per GroupLink of the user and keeps link order; an unknown user
	// gives an empty list.
	public List<Group> getGroupsByUserId(String userId) {
		List<Group> list = new ArrayList<Group>();
		User user = getUser(userId);
		if (user != null) {
			for (GroupLink p : user.getGroups()) {
				Group group = getGroup(p.getId());
				list.add(group);
			}
		}
		return list;
	}

	/**
	 * User
	 */
	@R(type = User.class)
	public User getUser(String id) {
		// The constants are compared as constant.getId().equals(id), so a null id matches neither
		// and goes on to loadObject.
		if (User.SYSTEM.getId().equals(id)) {
			return User.SYSTEM;
		} else if (User.ANONYMOUS.getId().equals(id)) {
			return User.ANONYMOUS;
		}
		return userDao.loadObject(id);
	}

	public User getUserByPersonId(String personId) {
		// Blank input returns null before any comparison, so the equals calls on the constants'
		// person ids never see an empty value.
		if (StringUtils.isBlank(personId)) {
			return null;
		}
		if (User.SYSTEM.getPersonId().equals(personId)) {
			return User.SYSTEM;
		}
		if (User.ANONYMOUS.getPersonId().equals(personId)) {
			return User.ANONYMOUS;
		}
		UserCondition condition = new UserCondition();
		condition.setPersonId(personId);
		// Takes the first match without checking for duplicates, unlike getUserByUserName and
		// getUserByLoginId.
		List<User> list = userDao.findAllByCondition(condition);
		return list.isEmpty() ? null : list.get(0);
	}

	public User getUserByEmail(String email) {
		if (StringUtils.isBlank(email)) {
			return null;
		}
		UserCondition condition = new UserCondition();
		condition.setEmail(email);
		List<User> list = userDao.findAllByCondition(condition);
		// Blank email returns null before querying; otherwise the first match is returned, or null
		// when there are none.
		return list.isEmpty() ? null : list.get(0);
	}

	@EventMethod("createuser")
	@Transactional
	@C(type = User.class)
	public String createUser(User object) {
		// Passes createAccount as false, so a user created through this overload never gets an
		// account added automatically.
		return createUser(object, false);
	}

	@EventMethod("createuser")
	@Transactional
	public String createUser(User user, boolean createAccount) {
		// Uses isBlank, so a null, empty or whitespace id is replaced by a fresh UUID; the person
		// id gets the same treatment on its own.
		if (StringUtils.isBlank(user.getId())) {
			user.setId(UUID.generateUUID());
		}
		if (StringUtils.isBlank(user.getPersonId())) {
			user.setPersonId(UUID.generateUUID());
		}

		// An account named after the user name is added only when the caller asks for one and the
		// user has no accounts yet.
		if (createAccount && user.getAccounts().isEmpty()) {
			user.addAccount(user.getUserName());
			// The accounts were empty before, so the iterator's first element is the account just
			// added; for a disabled user it is marked Noactive.
			if (user.isDisabled()) {
				user.getAccounts().iterator().next()
						.setStatus(Status.Noactive);
			}
		}
		userDao.createObject(user);
		return user.getId();
	}

	@EventMethod("updateuser")
	@U(type = User.class)
	@Transactional
	public void updateUser(User object) {
		userDao.updateObject(object);
	}

	@EventMethod("deleteuser")
	@D(type = User.class)
	@Transactional
	public void deleteUser(User object) {
		userDao.deleteObject(object);
	}

	@EventMethod("deletealluser")
	@Transactional
	public void deleteAllUsers() {
		userDao.deleteAll();
	}

	@EventMethod("deleteuser")
	@Transactional
	public void deleteUserById(String id) throws BusinessException {
		// getUser may return the SYSTEM or ANONYMOUS constant, and that object is then passed to
		// deleteUser like any loaded user.
		User object = getUser(id);
		if (object != null) {
			deleteUser(object);
		}
	}

	/**
	 * 用于将用户信息中有效属性置为无效
	 * 
	 * @param object
	 */
	@EventMethod
	@Transactional
	public void invalidateUser(User object) {
		// Sets a flag and saves the user instead of deleting the record; the change is persisted
		// through updateObject.
		object.setInvalid(true);
		userDao.updateObject(object);
	}

	/**
	 * 获取 userName == userName 的用户
	 * 
	 * @param userName
	 * @return
	 */
	public User getUserByUserName(String userName) {
		if (StringUtils.isBlank(userName)) {
			return null;
		}
		// Matches on the userName property only; for example, three matches log a warning that
		// reports 3, and the first of the three is returned.
		List<User> list = userDao.findByProperty("userName", userName);
		if (list.isEmpty()) {
			return null;
		}
		if (list.size() > 1) {
			logger.warn(String
					.format("There are %d users found with userName[%s], but unique required.",
							list.size(), userName));
		}
		return list.get(0);
	}

	public User getUserByLoginId(String loginId) {
		if(StringUtils.isBlank(loginId)) {
			return null;
		}
		UserCondition userCondition = new UserCondition();
		userCondition.setLoginId(loginId);
		List<User> users = userDao.findAllByCondition(userCondition);
		// Checks for a null list as well as an empty one before indexing.
		if(null == users || users.isEmpty()) {
			return null;
		}
		// Duplicate login ids are logged at error level but not rejected, and the first user found
		// is returned.
		if(users.size() > 1) {//暂不限制错误
			logger.error(String.format("There are [%s] users found with loginId:%s, but unique required.", users.size(), loginId));
		}
		return users.get(0);
	}
	
	/**
	 * 根据 loginId 获取账号
	 * 
	 * @param loginId
	 * @return
	 */
	public Account getAccountByLoginId(String loginId) {
		// Finds the owning user by login id first, then asks that user for the account with the
		// same login id.
		User user = getUserByLoginId(loginId);
		return user == null ? null : user.getAccountByLoginId(loginId);
	}

	/**
	 * 获取 id == userId 用户的所有账号
	 * 
	 * @param id
	 * @return
	 */
	public Collection<Account> getUserAccountsByUserId(String id) {
		User user = getUser(id);
		// Returns null, not an empty collection, when no user has this id.
		return user == null ? null : user.getAccounts();
	}

	public List<User> getAllUsers() {
		return userDao.findAll();
	}

	public List<String> getAllPersonIds() {
		// An empty UserCondition matches every user, so this returns the personId column of all
		// users as strings.
		return userDao.findByCondition(new UserCondition(), "personId",
				String.class);
	}

	public PaginationSupport<User> searchUsers(UserCondition condition,
			Range range, Sorter sorter) {
		return userDao.findByCondition(condition, range, sorter);
	}

	public List<User> listUsers(UserCondition condition) {
		return userDao.findAllByCondition(condition);
	}

	public List<String> listUserIds(UserCondition condition) {
		return userDao.findByCondition(condition, "id", String.class);
	}
	
	public int countUsers(UserCondition condition){
	    return userDao.countByCondition(condition);
    }

	/**
	 * 获取 id in roleIds 的所有用户
	 * 
	 * @param roleIds
	 * @return
	 */
	public List<User> getUsersByRoleId(String... roleIds) {
		// All given role ids go into a single condition, so one query serves any number of ids;
		// how they match is up to UserCondition.
		UserCondition condition = new UserCondition();
		condition.setRoleId(roleIds);
		return userDao.findAllByCondition(condition);
	}

	/**
	 * 获取 id in userGroups 的所有用户
	 * 
	 * @param groupIds
	 * @return
	 */
	public List<User> getUsersByGroupId(String... groupIds) {
		UserCondition condition = new UserCondition();
		condition.setGroupId(groupIds);
		return userDao.findAllByCondition(condition);
	}

	/**
	 * 获取用户id in ids,支持 SYSTEM,ANONYMOUS 特殊处理
	 * 
	 * @param ids
	 * @return
	 */
	public List<User> getUsersByIds(List<String> ids) {
		List<User> list = new ArrayList<User>();
		// A null or empty input gives a new empty list and no query.
		if (ids == null || ids.isEmpty()) {
			return list;
		}
		List<String> userIds = new ArrayList<String>();
		// Special ids become their constants, added first in input order; a special id given twice
		// adds the constant twice. For example, [a, SYSTEM, b] gives SYSTEM followed by the DAO
		// results for a and b.
		for (String id : ids) {
			if (User.SYSTEM.getId().equals(id)) {
				list.add(User.SYSTEM);
			} else if (User.ANONYMOUS.getId().equals(id)) {
				list.add(User.ANONYMOUS);
			} else {
				userIds.add(id);
			}
		}
		// The query is skipped when every id was a special one.
		if (!userIds.isEmpty()) {
			UserCondition condition = new UserCondition();
			condition.setIds(userIds);
			list.addAll(userDao.findAllByCondition(condition));
		}
		return list;
	}

	/**
	 * 获取用户personId in personIds,支持 SYSTEM,ANONYMOUS 特殊处理
	 * 
	 * @param personIds
	 * @return
	 */
	public List<User> getUsersByPersonIds(List<String> personIds) {
		List<User> list = new ArrayList<User>();
		if (personIds == null || personIds.isEmpty()) {
			return list;
		}
		List<String> userPersonIds = new ArrayList<String>();
		for (String personId : personIds) {
			// Matches the constants by person id rather than id; the other person ids are
			// collected for a single query appended after the constants.
			if (User.SYSTEM.getPersonId().equals(personId)) {
				list.add(User.SYSTEM);
			} else if (User.ANONYMOUS.getPersonId().equals(personId)) {
				list.add(User.ANONYMOUS);
			} else {
				userPersonIds.add(personId);
			}
		}
		if (!userPersonIds.isEmpty()) {
			UserCondition condition = new UserCondition();
			condition.setPersonIds(userPersonIds);
			list.addAll(userDao.findAllByCondition(condition));
		}
		return list;
	}

	/**
	 * Log
	 */
	@C(type = Log.class)
	@Transactional
	@EventMethod
	public String createLog(Log object) {
		// Like createDomain, only a null id is replaced.
		if (object.getId() == null) {
			object.setId(UUID.generateUUID());
		}
		return logDao.createObject(object);
	}

	@U(type = Log.class)
	@Transactional
	public void updateLog(Log object) {
		logDao.updateObject(object);
	}

	@EventMethod
	@D(type = Log.class)
	@Transactional
	public void deleteLog(Log object) {
		logDao.deleteObject(object);
	}

	@R(type = Log.class)
	public Log getLogById(String id) {
		return logDao.loadObject(id);
	}

	public List<Log> listLogs(LogCondition condition) {
		return logDao.findAllByCondition(condition);
	}

	// Passes the sorter and a size limit to the DAO, so the number of logs returned is bounded by
	// size.
	public List<Log> listLogs(LogCondition condition, Sorter sorter, int size) {
		return logDao.findByCondition(condition, sorter, size);
	}

	public List<Log> getAllLogs() {
		return logDao.findAll();
	}

	public PaginationSupport<Log> searchLogs(LogCondition condition,
			Range range, Sorter sorter) {
		return logDao.findByCondition(condition, range, sorter);
	}

	@EventMethod("deleteuserlogs")
	@Transactional
	public void deleteLogByUserId(String userId) {
		LogCondition condition = new LogCondition();
		condition.setUserId(userId);
		// Loads every log for the user, then deletes each through deleteLog, one DAO call per log.
		for (Log log : logDao.findAllByCondition(condition)) {
			deleteLog(log);
		}
	}

	@EventMethod
	@Transactional
	public void deleteAllLogs() {
		logDao.deleteAll();
	}

	/**
	 * Token
	 */
	@C(type = Token.class)
	@Transactional
	@EventMethod
	public String createToken(Token object) {
		if (object.getId() == null) {
			object.setId(UUID.generateUUID());
		}
		return tokenDao.createObject(object);
	}

	@EventMethod
	@U(type = Token.class)
	@Transactional
	public void updateToken(Token object) {
		tokenDao.updateObject(object);
	}

	@EventMethod
	@D(type = Token.class)
	@Transactional
	public void deleteToken(Token object) {
		tokenDao.deleteObject(object);
	}

	@R(type = Token.class)
	public Token getTokenById(String id) {
		return tokenDao.loadObject(id);
	}

	public List<Token> listTokens(TokenCondition condition) {
		return tokenDao.findAllByCondition(condition);
	}

	public List<Token> getTokensByOwner(String owner) {
		// Builds an owner-only condition and reuses listTokens.
		TokenCondition condition = new TokenCondition();
		condition.setOwner(owner);
		return listTokens(condition);
	}

	public List<Token> getAllTokens() {
		return tokenDao.findAll();
	}

	public PaginationSupport<Token> searchTokens(TokenCondition condition,
			Range range, Sorter sorter) {
		return tokenDao.findByCondition(condition, range, sorter);
	}

	@EventMethod
	@Transactional
	public void deleteAllTokens() {
		tokenDao.deleteAll();
	}

	@C(type = Device.class)
	@EventMethod
	public String createDevice(Device device) {
		// Device methods carry no @Transactional of their own, and no id is generated before
		// createObject.
		return deviceDao.createObject(device);
	}

	@U(type = Device.class)
	@EventMethod
	public void updateDevice(Device device) {
		deviceDao.updateObject(device);
	}

	@D(type = Device.class)
	@EventMethod
	public void deleteDevice(Device device) {
		deviceDao.deleteObject(device);
	}

	public Device getDevice(String id) {
		return deviceDao.loadObject(id);
	}

	public List<Device> getDevices(String personId) {
		// Finds devices by person id, not by user id.
		DeviceCondition condition = new DeviceCondition();
		condition.setPersonId(personId);
		return deviceDao.findAllByCondition(condition);
	}

	/**
	 * 关联用户组
	 * 
	 * @param userId
	 * @param groupId
	 * @return
	 */
	public boolean addUserGroupLink(String userId, String groupId) {
		// Returns false for an unknown user or group and true once the link exists.
		User user = getUser(userId);
		if (user == null) {
			return false;
		}
		// An existing link returns true at once, without loading the group or saving.
		if (user.hasGroupId(groupId)) {
			return true;
		}
		Group group = getGroup(groupId);
		if (group == null) {
			return false;
		}
		// The link is added to the in-memory user, and updateUser then saves the whole user
		// object.
		user.addGroup(group);

		updateUser(user);
		return true;
	}

	/**
	 * 移除用户组关联
	 * 
	 * @param userId
	 * @param groupId
	 * @return
	 */
	public boolean removeUserGroupLink(String userId, String groupId) {
		User user = getUser(userId);
		if (user == null) {
			return false;
		}
		// A link that does not exist counts as success, and nothing is loaded or saved.
		if (!user.hasGroupId(groupId)) {
			// 不存在时，直接返回true
			return true;
		}

		// When the user still has a link to a group that can no longer be loaded, the method
		// returns false and the link stays.
		Group group = getGroup(groupId);
		if (group == null) {
			return false;
		}
		user.removeGroup(group);

		updateUser(user);
		return true;
	}

	/**
	 * 批量增加用户组与用户的关联关系
	 * 
	 * @param userId
	 * @param groupIds
	 * @return
	 */
	public boolean addUserGroupLinks(String userId, Collection<String> groupIds) {
		// Returns false only for an unknown user; otherwise it returns true even when no group was
		// added.
		User user = getUser(userId);
		if (user == null) {
			return false;
		}
		// 对于无效的groupId,让调用者去处理，这里直接过滤掉
		for (String groupId : groupIds) {
			// 已经是同一个group，过滤掉
			if (user.hasGroupId(groupId)) {
				continue;
			}
			Group group = getGroup(groupId);
			// Unknown group ids are skipped without notice, so callers cannot tell which ids were
			// ignored.
			if (group != null) {
				user.addGroup(group);
			}
		}
		// Saves once after the loop, even when every id was skipped.
		updateUser(user);
		return true;
	}

	/**
	 * 关联用户角色
	 * 
	 * @param userId
	 * @param roleId
	 * @return
	 */
	public boolean addUserRoleLink(String userId, String roleId) {
		User user = getUser(userId);
		if (user == null) {
			return false;
		}
		// Same order as addUserGroupLink: unknown user gives false, an existing link gives true
		// without a lookup, a missing role gives false.
		if (user.hasRoleId(roleId)) {
			return true;
		}
		Role role = getRole(roleId);
		if (role == null) {
			return false;
		}
		user.addRole(role);

		updateUser(user);
		return true;
	}

	/**
	 * 移除用户角色关联
	 * 
	 * @param userId
	 * @param roleId
	 * @return
	 */
	public boolean removeUserRoleLink(String userId, String roleId) {
		User user = getUser(userId);
		if (user == null) {
			return false;
		}
		// A missing link returns true with no save, and a role that cannot be loaded returns false
		// with the link left in place.
		if (!user.hasRoleId(roleId)) {
			// 不存在时，直接返回true
			return true;
		}
		Role role = getRole(roleId);
		if (role == null) {
			return false;
		}
		user.removeRole(role);

		updateUser(user);
		return true;
	}

	/**
	 * 批量增加角色与用户的关联
	 * 
	 * @param userId
	 * @param roleIds
	 * @return
	 */
	public boolean addUserRoleLinks(String userId, Collection<String> roleIds) {
		// Returns false only when the user is unknown; otherwise the result is true whether or not
		// any role was added.
		User user = getUser(userId);
		if (user == null) {
			return false;
		}

		// 对于无效的roleId,让调用者去处理，这里直接过滤掉
		for (String roleId : roleIds) {
			// 已经是同一个role，过滤掉
			if (user.hasRoleId(roleId)) {
				continue;
			}

			Role role = getRole(roleId);
			// Role ids that load nothing are skipped, and ids already linked are skipped before
			// any lookup.
			if (role != null) {
				user.addRole(role);
			}
		}
		// One updateUser call saves every role added in the loop, and it runs even when none were
		// added.
		updateUser(user);
		return true;
	}
}
