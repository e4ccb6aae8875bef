/*
 * Exposes user, role, group, account and password-reset operations over JSON-RPC, turning each
 * call into lookups and writes on UserSystemManager and reporting the outcome as a ServiceResult
 * whose code is 1 on success and another value otherwise. Passwords are hashed through the
 * injected PasswordEncoder by two private helpers, which substitute defaultPassword when none is
 * given, before a user or account is saved. Accounts have no save call of their own and are
 * persisted by updating their owning User. Password reset is split across two calls: findPassword
 * stores a Token and mails it, and changePasswordByToken later checks that token, reuses
 * changePassword and then marks the token Used. Calls that act on the logged-in user read it from
 * UserSessionFactory.
 */
package com.welribex.usersystem.service;

import com.welribex.framework.exception.BusinessException;
import com.welribex.framework.security.AuthenticatedUser;
import com.welribex.framework.service.ServiceResult;
import com.welribex.framework.service.jsonrpc.JSONRpcService;
import com.welribex.framework.util.BeanUpdater;
import com.welribex.framework.util.DomainObjectUtils;
import com.welribex.framework.util.StringUtils;
import com.welribex.framework.util.UUID;
import com.welribex.usersystem.domain.Group;
import com.welribex.usersystem.domain.Person;
import com.welribex.usersystem.domain.Role;
import com.welribex.usersystem.domain.Token;
import com.welribex.usersystem.domain.User;
import com.welribex.usersystem.domain.User.Account;
import com.welribex.usersystem.manager.UserSystemManager;
import com.welribex.usersystem.security.UserSessionFactory;
import com.welribex.usersystem.support.MailService;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DataAccessException;
import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * Results are built as ServiceResult(code, message) or with a third argument that holds either a
 * payload or the caught exception.
 */
@JSONRpcService(name="UserManagementService")
public class UserManagementService {
	/**
	 * Used to hash new passwords and, in updateUserPassword, to check the old one, so stored
	 * hashes must be in this encoder's format.
	 */
	@Resource(name="us.passwordEncoder")
	private PasswordEncoder passwordEncoder;

	/**
	 * The new password in updateUserPassword may not equal any entry, and the entries are listed
	 * in the rejection message; the initializer holds only until Spring injects the property.
	 */
	@Value("${us.badPasswordList}")
	private List<String> badPasswordList = Arrays.asList("123456", "654321");


	/**
	 * Plain text that both encode helpers hash when a user or account has no password, so such
	 * records store a hash of this value rather than null.
	 */
	@Value("${us.defaultPassword}")
	private String defaultPassword = "password";


	/**
	 * Every lookup and write in this class goes through this manager.
	 */
	@Autowired(required=true)
	private UserSystemManager userSystemManager;

	@Autowired
	private MailService mailService;

	/**
	 * This and the next two fields are read only by findPassword; serviceURL reaches the mail
	 * template as "hostUrl".
	 */
	@Value("${us.find.password.mail.subject}")
	private String findPasswordMailSubject;

	@Value("${us.find.password.mail.template}")
	private String findPasswordMailTemplate;

	@Value("${us.serviceURL}")
	private String serviceURL;


	//角色维护
	public ServiceResult createRole(Role role) {
		// On success the role passed in is returned as the payload; any exception becomes code -1
		// with the exception attached.
		try {
			userSystemManager.createRole(role);
			return new ServiceResult(1, "Create role success", role);
		} catch (Exception e) {
			return new ServiceResult(-1, "Create role failed", e);
	}
	}
	/**
	 * Unlike updateRole, here -9 means not found and -1 means the lookup threw.
	 */
	public ServiceResult getRoleById(String roleId){
		try {
			Role  obj= userSystemManager.getRole(roleId);
			if(obj!=null){
				return new ServiceResult(1, "Get role success.", obj);
			}else{
				return new ServiceResult(-9, "Not found role.");
			}

		} catch (Exception e) {
			e.printStackTrace();
			return new ServiceResult(-1,
					  "Get role failed.", e);
		}
	}
	public ServiceResult updateRole(String roleId, String name,
			String description) {
		// Role lookup and the System guard sit outside the try, so an exception from getRole
		// reaches the caller.
		Role role = userSystemManager.getRole(roleId);
		if (role == null)
			return new ServiceResult(-1, "Role not exist.");
		// Code 2 is positive although nothing changed, so callers must test for 1 rather than for
		// a positive code.
		if(role.getType()==Role.Type.System){
			return new ServiceResult(2, "Don't allow update system role.");
		}

		// Both arguments go to the setters as given, with no null check.
		role.setName(name);
		role.setDescription(description);
		try {
			userSystemManager.updateRole(role);
			return new ServiceResult(1, "Update success");
		} catch (Exception e) {
			e.printStackTrace();
			return new ServiceResult(-9, "Update failed", e);
		}
	}

	/**
	 * Same guards as updateRole; the delete call is not wrapped, so a manager exception propagates
	 * to the caller.
	 */
	public ServiceResult deleteRole(String roleId) {
		Role role = userSystemManager.getRole(roleId);
		if (role == null)
			return new ServiceResult(-1, "Role not exist.");
		if(role.getType()==Role.Type.System){
			return new ServiceResult(2, "Don't allow delete system role.");
		}
		userSystemManager.deleteRole(role);
		return new ServiceResult(1, "Delete role success");
	}

	//用户维护
	public ServiceResult registerUser(String userName, String email, String password) {
		// Delegates to createUser, which hashes the password, sets regDate again and checks
		// duplicates, so the date set here is replaced.
		User object = new User();
		object.setUserName(userName);
		object.setNickName(userName);
		object.setPassword(password);
		object.setEmail(email);
		object.setRegDate(new Date());
		return createUser(object);
	}

	/**
	 * Each uniqueness check runs only when its value is non-empty; an existing Person is reused,
	 * otherwise one is created first so the user can point at its id.
	 */
	public ServiceResult registerUser(String userId, String personId,String userName, String email, String password) {
		User object = null;
		if(!StringUtils.isEmpty(userId)){
			object = userSystemManager.getUser(userId);
			if(object!=null){
				return new ServiceResult(-2, "Register user failed. user id already exists");
			}
		}

		if(!StringUtils.isEmpty(userName)){
			object = userSystemManager.getUserByUserName(userName);
			if(object!=null){
				return new ServiceResult(-2, "Register user failed. user name already exists");
			}
		}

		// 先检查一下，如果有重要的信息存在的话(personId)不能变
		Person person = null;
		// A personId that is given but not found still leads to a new Person created with that
		// same id.
		if (!StringUtils.isEmpty(personId)) {
			person = userSystemManager.getPersonById(personId);
		} else {
			// Empty strings are turned into null so an empty id is never given to the new Person.
			personId = null;
		}

		if (person == null) {
			person = new Person();
			person.setId(personId);
			person.setFirstName(userName);
			userSystemManager.createPerson(person);
		}

		object = new User();
		object.setId(userId);
		// Read after createPerson so the user links to whatever id the person holds once saved.
		object.setPersonId(person.getId());
		object.setUserName(userName);
		object.setNickName(userName);
		object.setPassword(password);
		object.setEmail(email);
		object.setRegDate(new Date());

		encodeUserPassword(object);

		userSystemManager.createUser(object);
		// The id is read after createUser, so any id set during creation is returned.
		return new ServiceResult(1, "Register user success.", object.getId());
	}

	/**
	 * Four uniqueness checks run in order (userId, userName, personId via an existing user,
	 * loginId), each skipped when empty and each returning -2 with its own message; unlike the
	 * five-argument form, no Person is created and no id is returned.
	 */
	public ServiceResult registerUser(String userId, String personId,
			String loginId, String password, String userName, String nickName, String email) {

		User object = null;
		if(!StringUtils.isEmpty(userId)){
			object = userSystemManager.getUser(userId);
			if(object!=null){
				return new ServiceResult(-2, "Register user failed. user already exists");
			}
		}

		if(!StringUtils.isEmpty(userName)){
			object = userSystemManager.getUserByUserName(userName);
			if(object!=null){
				return new ServiceResult(-2, "Register user failed. username already exists");
			}
		}

		if(!StringUtils.isEmpty(personId)){
			object = userSystemManager.getUserByPersonId(personId);
			if(object!=null){
				return new ServiceResult(-2, "Register user failed. personId already exists");
			}
		}

		if(!StringUtils.isEmpty(loginId)){
			object = userSystemManager.getUserByLoginId(loginId);
			if(object!=null){
				return new ServiceResult(-2, "Register user failed. loginId already exists");
			}
		}

		object = new User();
		object.setId(userId);
		object.setPersonId(personId);
		object.setUserName(userName);
		object.setNickName(nickName);
		object.setPassword(password);
		object.setEmail(email);
		object.setRegDate(new Date());

		// The user password is hashed before the account is added.
		encodeUserPassword(object);

		object.addAccount(loginId);

		userSystemManager.createUser(object);
		return new ServiceResult(1, "Register user success.");
	}

	/**
	 * Login-id uniqueness is checked before the user lookup, and both failures use code -1; the
	 * new account is saved by updating its owner.
	 */
	public ServiceResult createAccount(String userId, String loginId) {
		Account account = userSystemManager.getAccountByLoginId(loginId);
		if(account!=null){
			return new ServiceResult(-1, "Login id exists.");
		}
		User user = userSystemManager.getUser(userId);
		if(user==null){
			return new ServiceResult(-1, "user exists.");
		}
		user.addAccount(loginId);

		userSystemManager.updateUser(user);
		return new ServiceResult(1, "Create account success.");
	}

	/**
	 * Here a missing user is -2; the account password is hashed only when non-null, so an account
	 * without one stays null instead of taking defaultPassword.
	 */
	public ServiceResult createAccount(String userId, Account object) {
		Account oldAccount = userSystemManager.getAccountByLoginId(object.getLoginId());
		if(oldAccount!=null){
			return new ServiceResult(-1, "Login id exists.");
		}
		User user = userSystemManager.getUser(userId);
		if(user==null){
			return new ServiceResult(-2, "User not exists.");
		}
		if(object.getPassword()!=null)
			encodeAccountPassword(object);
		user.addAccount(object);

		userSystemManager.updateUser(user);
		return new ServiceResult(1, "Create account success.");
	}

	//账号维护
	public ServiceResult updateAccount(Map<String, ?> map) {
		try {
			String loginId = (String)map.get("loginId");
			Account object = userSystemManager.getAccountByLoginId(loginId);
			if(object==null){
				return new ServiceResult(-1, "target not exist.");
			}
			BeanUpdater.updateObject(object, map);

			// Hashing must come after the copy: done before, the plain value from the map would
			// overwrite the hash; if the key is present and the copied value is null,
			// defaultPassword is hashed.
			if(map.containsKey("password"))
				encodeAccountPassword(object);

			// Saved through the owning user, as accounts have no separate update.
			userSystemManager.updateUser(object.getOwnerUser());
			return new ServiceResult(1, "Update account success.");
		} catch (Exception e) {
			e.printStackTrace();
			return new ServiceResult(-9, e.getMessage(), e);
		}
	}

	public ServiceResult changeAccountPassword(String loginId, String password) {
		Account account = userSystemManager.getAccountByLoginId(loginId);
		if(account==null){
			return new ServiceResult(-1, "target not exist.");
		}

		// Stored in plain text only until the next line hashes it; a null password becomes a hash
		// of defaultPassword.
		account.setPassword(password);

		encodeAccountPassword(account);

		userSystemManager.updateUser(account.getOwnerUser());
		return new ServiceResult(1, "change account password success.");
	}

	public ServiceResult deleteAccount(String loginId) {
		Account account = userSystemManager.getAccountByLoginId(loginId);
		if(account==null){
			return new ServiceResult(-1, "target not exist.");
		}

		// The owner is kept before removal so it can still be saved afterwards.
		User user = account.getOwnerUser();
		account.getOwnerUser().removeAccount(account);

		userSystemManager.updateUser(user);
		return new ServiceResult(1, "delete account success.");
	}

	public ServiceResult getAccount(String loginId) {
		Account account = userSystemManager.getAccountByLoginId(loginId);
		if(account==null){
			return new ServiceResult(-1, "target not exist.");
		}
		return new ServiceResult(1, "get account success.", account);
	}

	/**
	 * The password is hashed and regDate set before the duplicate checks, so a caller reusing the
	 * object after a -3 or -4 result sees the hashed value.
	 */
	public ServiceResult createUser(User user) {
		try {
			encodeUserPassword(user);
			user.setRegDate(new Date());

			// 检查一下用户名，确保没有重复的用户名
			User exist = userSystemManager.getUserByUserName(user.getUserName());

			if (exist != null) {
				return new ServiceResult(-3, "Create user failed, user name exists.");
			}

			//检查一下用户的那些账号，确保没有被其它人使用
			for (Account account : user.getAccounts()) {
				Account existAccount = userSystemManager.getAccountByLoginId(account.getLoginId());
				if(existAccount!=null){
					return new ServiceResult(-4, "Create user failed, login id exists.");
				}
			}

			userSystemManager.createUser(user);
			return new ServiceResult(1, "Create user success", user.getId());
		} catch (Exception e) {
			return new ServiceResult(-1, "Create user failed", e);
	}
	}

	/**
	 * Called on every registration path, so a user always gets a hash; for example
	 * registerUserByOpenId supplies no password and the user stores a hash of defaultPassword.
	 */
	private void encodeUserPassword(User object) {
		String password = object.getPassword();
		// 没有密码时使用默认密码
		if(password==null)
			password = defaultPassword;

		// Stored through changePassword rather than setPassword.
		object.changePassword(passwordEncoder.encode(password));
	}

	/**
	 * Same fallback as encodeUserPassword, but writes the hash with setPassword on the account.
	 */
	private void encodeAccountPassword(Account object) {
		String password = object.getPassword();
		if(password==null)
			password = defaultPassword;
		object.setPassword(passwordEncoder.encode(password));
	}

	/**
	 * The literal "${userId@CurrentUser}", matched without regard to case, is replaced by the
	 * session user's id; email, time zone and nick name are then overwritten as given, including
	 * nulls.
	 */
	public ServiceResult updateUser(String userId,String email,String timeZone,String nickName) {
		try {
			if ("${userId@CurrentUser}".equalsIgnoreCase(userId)) {
				userId = UserSessionFactory.currentUser().getUserId();
			}
			User object = userSystemManager.getUser(userId);
			if(object!=null){
				object.setEmail(email);
				object.setTimeZone(timeZone);
				object.setNickName(nickName);
				userSystemManager.updateUser(object);
				return new ServiceResult(1, "Update user success");
			}else{
				return new ServiceResult(-1, "User not exists");
			}
		} catch (Exception e) {
			e.printStackTrace();
			return new ServiceResult(-9, e.getMessage(), e);
		}
	}

	public ServiceResult updateUser(Map params) {
		try {
			User object = userSystemManager.getUser((String)params.get("userId"));
			if(object!=null){
				// Removing these keys mutates the caller's map and keeps the id and password from
				// being changed by the generic copy; personId is not removed here, unlike
				// updateCurrentUser.
				params.remove("userId");
				params.remove("password");
				DomainObjectUtils.updateDomainObjectByMap(object, params);
				userSystemManager.updateUser(object);
				return new ServiceResult(1, "更新成功");
			}else{
				return new ServiceResult(-1, "用户不存在");
			}
		} catch (Exception e) {
			e.printStackTrace();
			return new ServiceResult(-9, e.getMessage(), e);
		}
	}

	/**
	 * Only BusinessException is turned into -1; any other exception reaches the caller.
	 */
	public ServiceResult deleteUser(String userId) {
		try {
			userSystemManager.deleteUserById(userId);
			return new ServiceResult(1, "Delete user success");
		} catch (BusinessException e) {
			e.printStackTrace();
			return new ServiceResult(-1, "Delete user failed.");
		}
	}

	/**
	 * Code -1 covers only a missing user; an exception from the lookup is not caught.
	 */
	public ServiceResult getUserById(String userId) {
		User user = userSystemManager.getUser(userId);
		if(user==null){
			return new ServiceResult(-1, "get failed.");
		}

		return new ServiceResult(1, "get success.", user);
	}

	public ServiceResult getUserByPersonId(String personId) {
		User user = userSystemManager.getUserByPersonId(personId);
		if(user==null){
			return new ServiceResult(-1, "get failed.");
		}

		return new ServiceResult(1, "get success.", user);
	}


	/**
	 * Resolves the id from the session, then uses the same lookup and codes as getUserById.
	 */
	public ServiceResult getCurrentUser() {

		return getUserById(UserSessionFactory.currentUser().getUserId());
	}

	public ServiceResult updateCurrentUser(Map params) {
		try {
			AuthenticatedUser user = UserSessionFactory.currentUser();
			String userId = user.getUserId();
			User object = userSystemManager.getUser(userId);
			if(object!=null){
				// Also strips personId, so the logged-in user cannot relink their own person
				// record.
				params.remove("userId");
				params.remove("password");
				params.remove("personId");
				DomainObjectUtils.updateDomainObjectByMap(object, params);
				userSystemManager.updateUser(object);
				return new ServiceResult(1, "更新成功");
			}else{
				return new ServiceResult(-1, "用户不存在");
			}
		} catch (Exception e) {
			e.printStackTrace();
			return new ServiceResult(-9, e.getMessage(), e);
		}
	}

	/**
	 * Shorthand for disableUser(userId, true).
	 */
	public ServiceResult disableUser(String userId) {
		return disableUser(userId, true);
	}

	/**
	 * Checks run in a fixed order: trim, placeholder swap, length, weak-password test, user
	 * lookup, old-password check, then hashing; each failure returns before anything is written.
	 */
	public ServiceResult updateUserPassword(String userId, String oldPwd, String newPwd) {

		//删除字符串两端的空白字符
		newPwd = newPwd.trim();

		AuthenticatedUser currentUser = UserSessionFactory.currentUser();
		// 占位符表示当前登录用户
		if ("${userId@CurrentUser}".equalsIgnoreCase(userId)) {
			userId = currentUser.getUserId();
		}

		//删除字符串两端的空白字符
		newPwd = org.apache.commons.lang.StringUtils.trim(newPwd);
		// The length check runs before the repeat test, so substring(0, 1) never sees an empty
		// string.
		if (newPwd.length() < 6) {
			return new ServiceResult(-2, "为了您账号的安全，密码不能少于 6 位");
		}

		// 拒绝常见密码和由同一字符重复组成的密码
		if (badPasswordList.contains(newPwd) || newPwd.equals(org.apache.commons.lang.StringUtils.repeat(newPwd.substring(0, 1), newPwd.length()))) {
			return new ServiceResult(-2, "您的新密码不够安全请重新设定\n\n"
							+ "请不要使用 " + StringUtils.join(badPasswordList, ',')+ "重复的字符(eg:111111)做为密码");
		}

		// 获得用户
		User user = userSystemManager.getUser(userId);
		if (user == null) {
			return new ServiceResult(-1, "用户并不存在");
		}

		//在目标用户的账号中找当前登录账号，原密码按它的密码(没有时按目标用户的密码)核对
		Account loginAccount = user.getAccountByLoginId(currentUser.getLoginId());
		String password = loginAccount==null || loginAccount.getPassword()==null ? user.getPassword() : loginAccount.getPassword();
		// The old-password check is skipped only when that login account is of type Openid; if no
		// matching account is found, the user's password must match.
		if ((loginAccount==null || loginAccount.getType()!=Account.Type.Openid) && !passwordEncoder.matches(oldPwd, password)) {
			return new ServiceResult(-2, "原密码不正确");
		}

		try {
			// Only the user password changes; account passwords stay as they were.
			String newPassword = passwordEncoder.encode(newPwd);
			user.changePassword(newPassword);
			userSystemManager.updateUser(user);
			return new ServiceResult(1, "密码修改成功");
		} catch (Exception e) {
			return new ServiceResult(-9, "密码修改失败：" + e.getMessage(), e);
		}

	}

	/**
	 * No trimming or strength checks here; a missing user is -1 and a failed save is 0, and
	 * changePasswordByToken passes either result back.
	 */
	public ServiceResult changePassword(String userId, String newPwd) {
		User object = userSystemManager.getUser(userId);
		if (object == null) {
			return new ServiceResult(-1, "用户并不存在");
		}

		try {
			String newPassword = passwordEncoder.encode(newPwd);
			object.changePassword(newPassword);
			userSystemManager.updateUser(object);
			return new ServiceResult(1, "密码修改成功");
		} catch (Exception e) {
			return new ServiceResult(0, "密码修改失败：" + e.getMessage(), e);
		}
	}

	/**
	 * The payload is a boolean; only DataAccessException is caught.
	 */
	public ServiceResult existsUserEmail(String email) {
		try {
			User user = userSystemManager.getUserByEmail(email);
			return new ServiceResult(1, "check email exists success.", user!=null);
		} catch (DataAccessException e) {
			e.printStackTrace();
			return new ServiceResult(-1, "check email exists failed.");
		}
	}

	/**
	 * Reports whether the user name is taken, although the messages mention email.
	 */
	public ServiceResult existsUserName(String userName) {
		try {
			User user = userSystemManager.getUserByUserName(userName);
			return new ServiceResult(1, "check email exists success.", user!=null);
		} catch (DataAccessException e) {
			e.printStackTrace();
			return new ServiceResult(-1, "check email exists failed.");
		}
	}

	public ServiceResult findPassword(String userName, String email) {
		try {
			User user = userSystemManager.getUserByUserName(userName);
			// The email is compared without regard to case, and only to the address stored for the
			// named user.
			if(user==null || user.getEmail()==null){
				return new ServiceResult(-1, "user or email is empty!");
			}
			if(!user.getEmail().equalsIgnoreCase(email)){
				return new ServiceResult(-2, "email don't match!");
			}
			Date now = new Date();
			// Create token
			Token token = new Token();
			token.setName("重置密码");
			token.setType("find-password");
			// The check code is derived from the user id so changePasswordByToken can tie the
			// token to this user.
			token.setCheckCode(Token.createCheckCode(user.getId()));
			token.setStartDate(now);
			// 3 days
			token.setExpireDate(new Date(now.getTime()+86400000*3));
			token.setSn(UUID.generateUUID());
			token.setEnabled(true);

			// The token is saved before the mail is sent, so a mail failure returns -9 but leaves
			// the token stored.
			userSystemManager.createToken(token);

			// the token goes to the user's mailbox only
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("user", user);
			map.put("token", token);
			map.put("hostUrl", serviceURL);
			map.put("date", now);
			mailService.sendMailByTemplate(user.getEmail(), findPasswordMailSubject, findPasswordMailTemplate, map);
			return new ServiceResult(1, "ok");
		} catch (Exception e) {
			e.printStackTrace();
			return new ServiceResult(-9, "error", e);
		}
	}

	/**
	 * Token problems use -11 and -12, user problems -21 and -22; the token is looked up by id.
	 */
	public ServiceResult changePasswordByToken(String userId, String password,String tokenId) {
		Token token = userSystemManager.getTokenById(tokenId);
		if(token==null){
			return new ServiceResult(-11, "token not exists");
		}
		if(!token.isNonInvalid()){
			return new ServiceResult(-12, "token is invalid");
		}

		User user = userSystemManager.getUser(userId);
		if(user==null){
			return new ServiceResult(-21, "user not exists");
		}
		// The check code is rebuilt from the user id and must equal the token's, so a token only
		// works for the user it was made for.
		if(!Token.createCheckCode(user.getId()).equals(token.getCheckCode())){
			return new ServiceResult(-22, "user can't merge token");
		}
		try {
			// The token is marked Used only after the password change returns 1; any other result
			// is returned as is and the token stays unchanged.
			ServiceResult changed = changePassword(userId, password);
			if (changed.getCode() != 1) {
				return changed;
			}
			token.setStatus(Token.Status.Used);
			userSystemManager.updateToken(token);
			return new ServiceResult(1, "update password success");
		} catch (Exception e) {
			e.printStackTrace();
			return new ServiceResult(-1, "update password failed");
		}
	}

	// 组维护
	public ServiceResult createGroup(Group group) {
		// On success the group passed in is returned as the payload.
		try {
			userSystemManager.createGroup(group);
			return new ServiceResult(1, "创建组成功", group);
		} catch (Exception e) {
			return new ServiceResult(-1, "创建组失败", e);
		}
	}

	public ServiceResult updateGroup(String groupId, String name, String description) {
		// No System-type guard here, unlike updateRole; name and description are passed to the
		// setters as given.
		Group group = userSystemManager.getGroup(groupId);
		if (group == null)
			return new ServiceResult(-1, "Group not exists.");

		group.setName(name);
		group.setDescription(description);

		try {
			userSystemManager.updateGroup(group);
			return new ServiceResult(1, "Update group succss.");
		} catch (Exception e) {
			e.printStackTrace();
			return new ServiceResult(-9, "Update group failed.", e);
		}
	}

	/**
	 * The manager deletes by id, so a missing group surfaces only through an exception.
	 */
	public ServiceResult deleteGroup(String groupId) {
		try {
			userSystemManager.deleteGroupById(groupId);
			return new ServiceResult(1, "Delete group success.");
		} catch (Exception e) {
			e.printStackTrace();
			return new ServiceResult(-1, "Delete group failed.", e);
		}
	}

	// 用户组管理
	public ServiceResult addUserGroupLink(String userId, String groupId) {
		// A false result and an exception both give -1, and the exception is not attached.
		try {
			if (!userSystemManager.addUserGroupLink(userId, groupId)) {
				return new ServiceResult(-1, "Add user group link failed.");
			}
			return new ServiceResult(1, "Add user group link success.");
		} catch (Exception e) {
			return new ServiceResult(-1, "Add user group link failed.");
		}
	}

	/**
	 * Each user gets the whole group list; the loop stops at the first false, and this method does
	 * nothing to undo links added for earlier users; an empty userIds array returns success.
	 */
	public ServiceResult addUserGroupLinks(String[] userIds, String[] groupIds) {
		try {
			for (int i = 0; i < userIds.length; i++) {
				if (!userSystemManager.addUserGroupLinks(userIds[i], Arrays.asList(groupIds))) {
					return new ServiceResult(-1, "Add user group links failed.");
				}
			}
			return new ServiceResult(1, "Add user group links success.");
		} catch (Exception e) {
			return new ServiceResult(-1, "Add user group links failed."
					);
		}
	}

	// 用户角色关联维护
	public ServiceResult addUserRoleLink(String userId, String roleId) {
		try {
			if (!userSystemManager.addUserRoleLink(userId, roleId)) {
				return new ServiceResult(-1, "Add user role link failed.");
			}
			return new ServiceResult(1, "Add user role link success.");
		} catch (Exception e) {
			e.printStackTrace();
			return new ServiceResult(-1, "Add user role link failed.", e);
		}
	}

	/**
	 * Same loop as addUserGroupLinks but for roles, and a caught exception is attached to the
	 * result.
	 */
	public ServiceResult addUserRoleLinks(String[] userIds, String[] roleIds) {
		try {
			for (int i = 0; i < userIds.length; i++) {
				if (!userSystemManager.addUserRoleLinks(userIds[i], Arrays.asList(roleIds))) {
					return new ServiceResult(-1, "Add user role links failed.");
				}
			}
			return new ServiceResult(1, "Add user role links success.");
		} catch (Exception e) {
			e.printStackTrace();
			return new ServiceResult(-1, "Add user role links failed.", e);
		}
	}


	/**
	 * A false result and an exception both give -1.
	 */
	public ServiceResult removeUserGroupLink(String userId, String groupId) {
		try {
			if (!userSystemManager.removeUserGroupLink(userId, groupId)) {
				return new ServiceResult(-1, "Remove user group link failed.");
			}
			return new ServiceResult(1, "Remove user group link success.");
		} catch (Exception e) {
			return new ServiceResult(-1, "Remove user group link failed.");
		}
	}

	/**
	 * Same pattern as removeUserGroupLink, for role links.
	 */
	public ServiceResult removeUserRoleLink(String userId, String roleId) {
		try {
			if (!userSystemManager.removeUserRoleLink(userId, roleId)) {
				return new ServiceResult(-1, "Remove user role link failed.");
			}
			return new ServiceResult(1, "Remove user role link success.");
		} catch (Exception e) {
			return new ServiceResult(-1, "Remove user role link failed.");
		}
	}

	/**
	 * Any exception gives -9 with the exception attached.
	 */
	public ServiceResult clearUserLog(String userId) {
		try {
			userSystemManager.deleteLogByUserId(userId);
			return new ServiceResult(1, "Clear user log success.");
		} catch (Exception e) {
			return new ServiceResult(-9, "Clear user log failed.", e);
		}
	}

	/**
	 * The openId is used as a login id: if taken, code 2; if a user has the email, an Openid
	 * account is added and code 3 returned with that user's id; otherwise a new user is created
	 * with a hash of defaultPassword.
	 */
	public ServiceResult registerUserByOpenId(String openId,
			String email, String userName, String nickName) {

		Account account = userSystemManager.getAccountByLoginId(openId);
		if(account!=null){
			return new ServiceResult(2, "openId exists");	// 已有注册用户
		}

		User user = userSystemManager.getUserByEmail(email);
		if(user!=null){
			user.addAccount(openId);
			account = user.getAccountByLoginId(openId);
			account.setType(Account.Type.Openid);
			// Cleared so the account holds no password of its own, which makes updateUserPassword
			// skip the old-password check for it.
			account.setPassword(null);
			userSystemManager.updateUser(user);
			return new ServiceResult(3, "user exists, add account success.", user.getId());	// 已有注册用户
		}

		user = new User();
		user.setUserName(userName);
		user.setNickName(nickName);
		user.setEmail(email);
		user.setRegDate(new Date());

		encodeUserPassword(user);

		user.addAccount(openId);
		account = user.getAccountByLoginId(openId);
		account.setType(Account.Type.Openid);
		account.setPassword(null);

		userSystemManager.createUser(user);
		return new ServiceResult(1, "register user,person,account success.", user.getId());
	}

	/**
	 * Shorthand for the full form with syncUserInfo set to false.
	 */
	public ServiceResult registerUserByOpenId(String userId, String personId,
			String openId, String email, String userName, String nickName) {

		return registerUserByOpenId(userId, personId, openId, email, userName, nickName, false);
	}

	/**
	 * With syncUserInfo true an existing openId does not stop the call; the target user is found
	 * by userId rather than by email, as in the four-argument form.
	 */
	public ServiceResult registerUserByOpenId(String userId, String personId,
			String openId, String email, String userName, String nickName, boolean syncUserInfo) {

		Account account = userSystemManager.getAccountByLoginId(openId);
		if(account!=null && !syncUserInfo){
			return new ServiceResult(2, "openId exists");	// 已有注册用户
		}

		User user = userSystemManager.getUser(userId);
		if(user!=null){
			user.addAccount(openId);
			account = user.getAccountByLoginId(openId);
			account.setType(Account.Type.Openid);

			// Each field is replaced only where StringUtils.compare reports a difference.
			if(syncUserInfo){
				if(!StringUtils.compare(userName, user.getUserName())){
					user.setUserName(userName);
				}
				if(!StringUtils.compare(nickName, user.getNickName())){
					user.setNickName(nickName);
				}
				if(!StringUtils.compare(email, user.getEmail())){
					user.setEmail(email);
				}
			}
			userSystemManager.updateUser(user);
			return new ServiceResult(3, "user exists.", user.getId());	// 已有注册用户
		}

		user = new User();
		user.setId(userId);
		user.setUserName(userName);
		user.setNickName(nickName);
		user.setEmail(email);
		user.setRegDate(new Date());

		// The new user gets a hash of defaultPassword, while the Openid account's password is
		// cleared below.
		encodeUserPassword(user);

		user.addAccount(openId);
		account = user.getAccountByLoginId(openId);
		account.setType(Account.Type.Openid);
		account.setPassword(null);

		userSystemManager.createUser(user);

		return new ServiceResult(1, "register user,person,account success.", user.getId());
	}

	/**
	 * Requires the keys userId, personId and userName (only their presence is checked) and a
	 * non-empty domain; conflicts on userId, personId or loginId return positive codes 2, 3 and 4.
	 */
	public ServiceResult registerUserFromOtherDomain(Map<String, String> userInfo, String domain) {
		if(!userInfo.containsKey("userId") || !userInfo.containsKey("personId")
			|| !userInfo.containsKey("userName") || StringUtils.isEmpty(domain)){
			return new ServiceResult(-1, "userId,personId,userName,domain are not exists.");
		}

		String userId = userInfo.get("userId");
		String personId = userInfo.get("personId");
		String userName = userInfo.get("userName");
		String nickName = userInfo.get("nickName");
		String loginId = userInfo.get("loginId");
		String email = userInfo.get("email");
		String password = userInfo.get("password");

		// An empty nick name falls back to the plain userName, without the domain suffix.
		if(StringUtils.isEmpty(nickName)){
			nickName = userName;
		}

		User user = userSystemManager.getUser(userId);
		if(user!=null){
			return new ServiceResult(2, "user exists for userId.");
		}

		user = userSystemManager.getUserByPersonId(personId);
		if(user!=null){
			return new ServiceResult(3, "user exists for personId.");
		}

		if(!StringUtils.isEmpty(loginId)){
			Account account = userSystemManager.getAccountByLoginId(loginId);
			if(account!=null){
				return new ServiceResult(4, "loginId exists for personId.");
			}
		}

		user = new User();
		user.setId(userId);
		user.setPersonId(personId);
		// The stored name carries the domain, e.g. userName "u1" and domain "d1" give "u1@d1".
		user.setUserName(userName + "@" + domain);
		user.setNickName(nickName);
		user.setEmail(email);
		user.setPassword(password);

		user.setRegDate(new Date());

		// A missing "password" entry leaves the password null, so a hash of defaultPassword is
		// stored.
		encodeUserPassword(user);

		// An account is added only when a loginId was given.
		if(!StringUtils.isEmpty(loginId)){
			user.addAccount(loginId);
		}

		userSystemManager.createUser(user, true);

		return new ServiceResult(1, "register user success");

	}

	/**
	 * Saves only when the flag actually changes; the user object is returned with code 1 in either
	 * case.
	 */
	public ServiceResult disableUser(String userId, boolean disabled) {
		try {
			User object = userSystemManager.getUser(userId);
			if(object==null){
				return new ServiceResult(-1, "target not exist.");
			}

			if(object.isDisabled()!=disabled){
				object.setDisabled(disabled);
				userSystemManager.updateUser(object);
			}

			return new ServiceResult(1, "disable user success.", object);
		} catch (Exception e) {
			return new ServiceResult(-9, "disable user failed.", e);
		}
	}

	/**
	 * Same pattern as disableUser, but for the locked flag.
	 */
	public ServiceResult lockUser(String userId, boolean locked) {
		try {
			User object = userSystemManager.getUser(userId);
			if(object==null){
				return new ServiceResult(-1, "target not exist.");
			}

			if(object.isLocked()!=locked){
				object.setLocked(locked);
				userSystemManager.updateUser(object);
			}

			return new ServiceResult(1, "lock user success.", object);
		} catch (Exception e) {
			return new ServiceResult(-9, "lock user failed.", e);
		}
	}
}
