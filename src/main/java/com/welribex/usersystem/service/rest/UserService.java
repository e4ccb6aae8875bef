/*
 * Exposes user management as JSON or view actions: lookup and listing, profile and account edits,
 * registration with optional mail activation, password change, find and reset, and programmatic
 * login. Settings are read once by init from the Environment, and every password passes through
 * the injected encoder before it is stored. Password fields are removed from all user and account
 * JSON returned here. Tokens connect the multi-step flows: findpassword creates a token with a
 * check code for changepassword or resetpasswordbytoken to consume, and register creates one
 * through sendActiveMail for active to consume. Each consumer marks its token Used after saving
 * the user.
 */
package com.welribex.usersystem.service.rest;

import com.welribex.framework.dao.util.PaginationSupport;
import com.welribex.framework.dao.util.Range;
import com.welribex.framework.dao.util.Sorter;
import com.welribex.framework.protocol.ProtocolRegistry;
import com.welribex.framework.rest.ActionMethod;
import com.welribex.framework.rest.BaseDomainObjectServiceSupport;
import com.welribex.framework.rest.RequestParameters;
import com.welribex.framework.rest.RestService;
import com.welribex.framework.rest.ResultSet;
import com.welribex.framework.rest.ResultSet.Fetcher;
import com.welribex.framework.rest.ResultSet.Row;
import com.welribex.framework.rest.bind.annotation.ParameterObject;
import com.welribex.framework.rest.bind.annotation.ParameterVariable;
import com.welribex.framework.rest.bind.annotation.ResourceVariable;
import com.welribex.framework.security.AuthenticatedUser;
import com.welribex.framework.security.acl.permission.ExecutePermission;
import com.welribex.framework.service.ServiceResult;
import com.welribex.framework.util.BeanUpdater;
import com.welribex.framework.util.EmailValidator;
import com.welribex.framework.util.EnvironmentHelper;
import com.welribex.framework.util.IDNumberUtil;
import com.welribex.framework.util.JSONTransformer;
import com.welribex.framework.util.MessageUtils;
import com.welribex.framework.util.ServletUtils;
import com.welribex.framework.util.UUID;
import com.welribex.usersystem.condition.UserCondition;
import com.welribex.usersystem.domain.Token;
import com.welribex.usersystem.domain.User;
import com.welribex.usersystem.domain.User.Account;
import com.welribex.usersystem.domain.User.GroupLink;
import com.welribex.usersystem.enums.Gender;
import com.welribex.usersystem.manager.UserSystemManager;
import com.welribex.usersystem.security.ProxyWebAuthenticationDetails;
import com.welribex.usersystem.security.UserAclPolicy;
import com.welribex.usersystem.security.UserAdapter;
import com.welribex.usersystem.security.UserDetailAdapter;
import com.welribex.usersystem.security.UserSessionFactory;
import com.welribex.usersystem.support.MailService;
import com.welribex.usersystem.util.UserLogger;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.mail.MessagingException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.core.task.TaskExecutor;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.authentication.encoding.PasswordEncoder;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.util.Assert;
import org.springframework.web.servlet.ModelAndView;

@RestService
public class UserService extends BaseDomainObjectServiceSupport<User> {

	@Autowired
	private Environment environment;
	
	@Autowired
	private UserSystemManager userManager;
	
	@Autowired
	private ProtocolRegistry protocolRegistry;
	
	@Autowired
	private UserAclPolicy userAclPolicy;
	
	/**
	 * Runs mail sending in background tasks, so a request returns before the mail goes out and
	 * mail failures never reach the caller.
	 */
	@Autowired
	private TaskExecutor taskExecutor;
	
	@Autowired
	private MailService mailService;
	
	@Autowired
	private UserLogger userLogger;
	
	/**
	 * Set only through setPasswordEncoder, which adapts either encoder family to the legacy
	 * interface; every call site here passes a null salt.
	 */
	private PasswordEncoder passwordEncoder;
	
	//生成验证码和随机密码使用的安全随机数
	private final SecureRandom secureRandom = new SecureRandom();
	
	@ActionMethod(response="json")
	public Object meta(){
		return this.extrametas(new String[]{"uri"});
	}
	
	/**
	 * Passwords rejected as too weak; init replaces this default when us.badPasswordList is
	 * configured.
	 */
	private List<String> badPasswordList = Arrays.asList(new String[]{"123456","654321"});
	/**
	 * Plain password used for new accounts and users that arrive without one; it is encoded before
	 * storage.
	 */
	private String defaultPassword = "password";
	
	/**
	 * When true, register requires an email, stores the user disabled and sends an activation mail
	 * whose token active() consumes.
	 */
	private boolean activeRequiredByEmail = false;
	private String activeMailTemplate;
	private String activeMailSubject;
	private String activeViewName;
	
	private String  findPasswordMailTemplate;
	private String  findPasswordMailSubject;
	
	private String  resetPasswordMailTemplate;
	private String  resetPasswordMailSubject;
	
	/**
	 * Shared converter that turns User and Account objects into JSONObjects; callers then remove
	 * the password keys from its output.
	 */
	JSONTransformer jsonTransformer = new JSONTransformer();
	
	@PostConstruct
	public void init(){
		EnvironmentHelper envHelper = new EnvironmentHelper(environment);
		String[] badPasswords = envHelper.getProperty("us.badPasswordList", String[].class);
		String defaultPassword = envHelper.getProperty("us.defaultPassword");
		String activeRequired = envHelper.getProperty("us.register.active.required.mail");
		if(StringUtils.isNotBlank(activeRequired)){
			this.activeRequiredByEmail = Boolean.valueOf(activeRequired);
		}
		if(StringUtils.isNotBlank(defaultPassword)){
			this.defaultPassword = defaultPassword;
		}
		if(null != badPasswords){
			this.badPasswordList = Arrays.asList(badPasswords);
		}
		this.activeMailTemplate = envHelper.getProperty("us.register.mail.template");
		this.activeMailSubject = envHelper.getProperty("us.register.mail.subject");
		this.activeViewName = envHelper.getProperty("us.active.view.name");
		
		this.findPasswordMailSubject = envHelper.getProperty("us.find.password.mail.subject");
		this.findPasswordMailTemplate = envHelper.getProperty("us.find.password.mail.template");
		
		this.resetPasswordMailSubject = envHelper.getProperty("us.reset.password.mail.subject");
		this.resetPasswordMailTemplate = envHelper.getProperty("us.reset.password.mail.template");
	}
	
	@Resource(name="us.passwordEncoder")
	public void setPasswordEncoder(Object injectedPasswordEncoder){
		if(injectedPasswordEncoder instanceof PasswordEncoder){
			this.passwordEncoder = (PasswordEncoder)injectedPasswordEncoder;
		}
		else if(injectedPasswordEncoder instanceof org.springframework.security.crypto.password.PasswordEncoder){
			final org.springframework.security.crypto.password.PasswordEncoder delegate = (org.springframework.security.crypto.password.PasswordEncoder)injectedPasswordEncoder;
			this.passwordEncoder = new PasswordEncoder(){

				@Override
				public String encodePassword(String rawPass, Object salt) {
					checkSalt(salt);
					// The crypto encoder generates its own salt per hash, so the result differs on
					// every call for the same raw password.
					return delegate.encode(rawPass);
				}

				@Override
				public boolean isPasswordValid(String encPass, String rawPass,
						Object salt) {
					checkSalt(salt);
					// The crypto interface takes the raw password first, so the arguments are
					// swapped relative to the legacy signature.
					return delegate.matches(rawPass, encPass);
				}
				
				private void checkSalt(Object salt) {
					Assert.isNull(salt, "Salt value must be null when used with crypto module PasswordEncoder");
				}
				
			};
		}
	}
	
	@ActionMethod(response="json")
	public Object retrieve(@ResourceVariable String id){
		User entity = this.userManager.getUser(id);
		if(null == entity){
			entity = this.userManager.getUserByPersonId(id);
		}
		if(null == entity){
			entity = this.userManager.getUserByUserName(id);
		}
		if(null == entity) return entity;
		try {
			JSONObject json = (JSONObject)this.jsonTransformer.transformPojo2Jso(entity);
			//删除密码等敏感数据
			json.remove("password");
			if(json.has("accounts")){
				JSONArray accounts = json.getJSONArray("accounts");
				for (int i = 0; i < accounts.length(); i++) {
					JSONObject accountJson = accounts.getJSONObject(i);
					accountJson.remove("password");
				}
			}
			return json;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached only if the JSON conversion throws; the User object is then returned as it is.
		return entity;
	}
	
	@ActionMethod(response="json")
	public Object findByPersonId(@ResourceVariable String id){
		User user = this.userManager.getUserByPersonId(id);
		// Same sanitizing conversion as retrieve, but the lookup is by person id only.
		if(null == user) return user;
		try {
			JSONObject json = (JSONObject)this.jsonTransformer.transformPojo2Jso(user);
			//删除密码等敏感数据
			json.remove("password");
			if(json.has("accounts")){
				JSONArray accounts = json.getJSONArray("accounts");
				for (int i = 0; i < accounts.length(); i++) {
					JSONObject accountJson = accounts.getJSONObject(i);
					accountJson.remove("password");
				}
			}
			return json;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return user;
	}
	
	@ActionMethod(request="json",response="json")
	public Object update(@ResourceVariable String id,@ParameterObject JSONObject updateObj){
		User entity = this.userManager.getUser(id);
		if(null == entity){
			return new ServiceResult(-1);
		}
		// Accounts are taken out of the update object before BeanUpdater runs, so they are merged
		// by hand below instead of being bound directly.
		JSONArray accountArray = (JSONArray)updateObj.remove("accounts");
		updateObj.remove("password"); //不能更新密码，密码在service中修改
		BeanUpdater.updateObject(entity, updateObj);
		
		// User names are kept lower case; the clash check skips the user's own record, so keeping
		// the same name is allowed.
		entity.setUserName(entity.getUserName().toLowerCase());
		User exist = this.userManager.getUserByUserName(entity.getUserName());
		if(null != exist && !StringUtils.equals(exist.getId(), entity.getId())){
			return new ServiceResult(-2,"用户名已存在");
		}

		List<Account> accounts = new ArrayList<Account>();
		List<Account> existAccounts = new ArrayList<Account>();
		// Matches are searched in a snapshot of the current accounts, because the entity's list is
		// replaced wholesale after the loop.
		existAccounts.addAll(entity.getAccounts());
		// When the update has no accounts array, existing accounts are left untouched. When it has
		// one, the array becomes the complete account list, so any stored account not listed in it
		// is dropped.
		if(null != accountArray){
			for (int i = 0; i < accountArray.length(); i++) {
				JSONObject json = null;
				try {
					json = accountArray.getJSONObject(i);
					// The id is removed so BeanUpdater cannot overwrite the id of a matched
					// account. For a new account the id is set explicitly instead.
					String accountId = (String)json.remove("id");
					Account account = null;
					// The loop does not stop at the first match, so if two stored accounts match,
					// one by id and another by loginId, the last one in the list is used.
					for(Account acc : existAccounts){//根据ID或登录账号查找当前账号是否存在数据库
						if(StringUtils.equals(acc.getId(), accountId) || StringUtils.equals(acc.getLoginId(), json.optString("loginId", null))){
							account = acc;
						}
					}
					if(null == account){
						account = new Account();
						account.setId(accountId);
					}
					BeanUpdater.updateObject(account, json);
					if(null == account.getLoginId()){
						return new ServiceResult(-2,"登录账号不能为空");
					}
					account.setLoginId(account.getLoginId().toLowerCase());
					exist = this.userManager.getUserByLoginId(account.getLoginId());
					if(null != exist && !StringUtils.equals(exist.getId(), entity.getId())){
						return new ServiceResult(-2,"登录账号["+account.getLoginId()+"]已存在");
					}
					// Three cases decide the account password. If it is blank, the account gets
					// the user's stored hash, or the encoded default password when the user has
					// none. If it is non-blank and the JSON sent one, the sent plain value is
					// encoded. If it is non-blank but not sent, the stored hash of the matched
					// account is kept as it is.
					if(StringUtils.isBlank(account.getPassword())){
						if(StringUtils.isBlank(entity.getPassword())){
							account.setPassword(this.passwordEncoder.encodePassword(this.defaultPassword,null));
						}
						else{
							account.setPassword(entity.getPassword());
						}
					}
					else if(json.has("password")){
						account.setPassword(this.passwordEncoder.encodePassword(account.getPassword(), null));
					}
					accounts.add(account);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
			entity.setAccounts(accounts);
		}
		this.userManager.updateUser(entity);
		return new ServiceResult(1);
	}
	
	@ActionMethod(response="json")
	public ServiceResult updateUserPassword(@ResourceVariable String personId, @ParameterVariable("oldPwd") String oldPwd,@ParameterVariable("newPwd") String newPwd,HttpServletRequest request){
		newPwd = newPwd.trim();
		AuthenticatedUser currentUser =  UserSessionFactory.currentUser();
		
		// The literal placeholder lets clients act on themselves without knowing their person id.
		if("${personId@CurrentUser}".equalsIgnoreCase(personId)){
			personId = currentUser.getPersonId();
		}
		newPwd = StringUtils.trim(newPwd);
		if(newPwd.length() < 6) return new ServiceResult(-2,"为了您账号的安全，密码不能少于 6 位");
		// A password is rejected if it is on the bad list or is one character repeated, e.g.
		// "aaaaaa" equals repeat("a", 6). Only passwords of six characters or more reach this
		// check, so substring(0, 1) always has a character to take.
		if(this.badPasswordList.contains(newPwd) || newPwd.equals(StringUtils.repeat(newPwd.substring(0, 1), newPwd.length()))){
			return new ServiceResult(-2,"您的新密码不够安全请重新设定\n\n请不要使用 "+StringUtils.join(this.badPasswordList,',') + ",或者重复的字符(eg:111111)做为密码");
		}
		
		User user = this.userManager.getUserByPersonId(personId);
		if(null == user) return new ServiceResult(-1,"用户并不存在");
		// The stored hash is checked against the plain old password, and nothing is written when
		// they do not match.
		if(!this.passwordEncoder.isPasswordValid(user.getPassword(), oldPwd, null)){
			return new ServiceResult(-2,"原密码不正确");
		}
		try {
			String newPassword = this.passwordEncoder.encodePassword(newPwd, null);
			user.changePassword(newPassword);
			this.userManager.updateUser(user);
			this.userLogger.logEvent(user.getId(), "change-password", ServletUtils.getRemoteAddr(request), "UserSystem", String.format("用户 %s 修改密码", user.getUserName()));
			return new ServiceResult(1,"密码修改成功");
		} catch (Exception e) {
			return new ServiceResult(9,"密码修改失败："+e.getMessage(),e);
		}
	}
	
	@ActionMethod(response="json")
	public ServiceResult changepassword(@ResourceVariable String personId,@ParameterVariable("token")  String tokenId,@ParameterVariable("newPwd") String newPwd,HttpServletRequest request){
		newPwd = newPwd.trim();
		AuthenticatedUser currentUser =  UserSessionFactory.currentUser();
		if("${personId@CurrentUser}".equalsIgnoreCase(personId)){
			personId = currentUser.getPersonId();
		}
		newPwd = StringUtils.trim(newPwd);
		if(newPwd.length() < 6) return new ServiceResult(-2,"为了您账号的安全，密码不能少于 6 位");
		
		//检测授权令牌
		Token token = this.userManager.getTokenById(tokenId);
		if(null == token) return new ServiceResult(-2,"未找到授权令牌!");
		if(!token.isValid()) return new ServiceResult(-2,"无效的授权令牌!");
		if(this.badPasswordList.contains(newPwd) || newPwd.equals(StringUtils.repeat(newPwd.substring(0, 1), newPwd.length()))){
			return new ServiceResult(-2,"您的新密码不够安全请重新设定\n\n请不要使用 "+StringUtils.join(this.badPasswordList,',') + ",或者重复的字符(eg:111111)做为密码");
		}
		
		User user = this.userManager.getUserByPersonId(personId);
		if(null == user) return new ServiceResult(-1,"用户并不存在");
		// The owner check comes after the user lookup, because ownership is compared against that
		// user's id or URI.
		if(!isTokenOwner(token, user)) return new ServiceResult(-2,"无效的授权令牌!");
		
		try {
			String newPassword = this.passwordEncoder.encodePassword(newPwd, null);
			user.changePassword(newPassword);
			this.userManager.updateUser(user);
			
			// Marking the token Used after the password update stops it from authorizing a second
			// change, as long as Token.isValid takes the status into account.
			token.setStatus(Token.Status.Used);	//授权令牌已经使用
			this.userManager.updateToken(token);
			
			this.userLogger.logEvent(user.getId(), "change-password-by-token", ServletUtils.getRemoteAddr(request), "UserSystem", String.format("用户 %s 使用重置密码授权修改密码", user.getUserName()));
			return new ServiceResult(1,"密码修改成功");
		} catch (Exception e) {
			return new ServiceResult(9,"密码修改失败："+e.getMessage(),e);
		}
	}
	
	@ActionMethod(response="json")
	public Object findpassword(@ParameterVariable("email") String email,HttpServletRequest request){
		if(StringUtils.isBlank(email)) return new ServiceResult(-2,"请输入Email地址");
		if(!EmailValidator.validate(email)) return new ServiceResult(-2,"错误的Email地址");
		User user = this.userManager.getUserByEmail(email);
		if (null == user){
			return new ServiceResult(-2,"该Email地址尚未注册");
		}
		Calendar calendar = GregorianCalendar.getInstance();
		final Date now = calendar.getTime();
		// Calendar is lenient by default, so the day overflows into the next month: a request on
		// January 31 sets day 32, which normalizes to February 1 at the same time of day.
		calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH)+1);

		final Token token = new Token();
		token.setSn(UUID.generateUUID());
		token.setOwner(this.protocolRegistry.getURI(user));
		token.setEnabled(true);
		token.setExpireDate(calendar.getTime());
		token.setName("用户["+user.getUserName()+"]的找回密码令牌.");
		token.setType("user-find-password");
		// With no letters and only digits, this yields four decimal digits drawn from the shared
		// SecureRandom, e.g. "0472". resetpasswordbytoken compares this code with the one the
		// client sends.
		token.setCheckCode(RandomStringUtils.random(4, 0, 0, false, true, null, this.secureRandom));
		this.userManager.createToken(token);
		final String hostUrl = ServletUtils.getFullContextPath(request);
		// The closure captures the loaded user, the token, the host URL and the request time for
		// the mail template model. MessagingException is only printed, so the response is already
		// 1 whatever the mail outcome.
		this.taskExecutor.execute(new Runnable(){
			@Override
			public void run() {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("user", user);
				map.put("token", token);
				map.put("hostUrl", hostUrl);
				map.put("date", now);
		        try {
					mailService.sendMailByTemplate(email, findPasswordMailSubject, findPasswordMailTemplate, map);
				} catch (MessagingException e) {
					e.printStackTrace();
				}
			}
		});
		return new ServiceResult(1);
	}
	
	@ActionMethod(response="json")
	public Object generatepassword(RequestParameters params){
		Integer length = params.getParameter("length",Integer.class);
		if(null == length || length<6){
			length = 6;
		}
		return RandomStringUtils.random(length, 0, 0, true, true, null, this.secureRandom);
	}
	
	@ActionMethod(response="json")
	public ServiceResult resetpassword(@ResourceVariable String personId,@ParameterVariable("newPwd")  String newPwd,RequestParameters params,HttpServletRequest request){
		if(!this.userAclPolicy.checkCurrentUserPermission("reset-user-password", ExecutePermission.INSTANCE)){
			return new ServiceResult(-2,"您没有重置密码的权限");
		}
		newPwd = StringUtils.trim(newPwd);
		//检测新密码的安全性
		if(newPwd.length() < 6) return new ServiceResult(-2,"为了您账号的安全，密码不能少于 6 位");
		if(this.badPasswordList.contains(newPwd) || newPwd.equals(StringUtils.repeat(newPwd.substring(0, 1), newPwd.length()))){
			return new ServiceResult(-2,"您的新密码不够安全请重新设定\n\n请不要使用 "+StringUtils.join(this.badPasswordList,',') + ",或者重复的字符(eg:111111)做为密码");
		}
		
		User user = this.userManager.getUserByPersonId(personId);
		if(null == user) return new ServiceResult(-1,"用户不存在");
		// sendPasswordMail counts only when it is explicitly true; requesting it for a user
		// without an email fails before any change is made.
		Boolean sendPasswordMail = params.getParameter("sendPasswordMail", Boolean.class);
		if(null != sendPasswordMail && sendPasswordMail && StringUtils.isBlank(user.getEmail())){
			return new ServiceResult(-1,"用户的邮件不存在不能发送重置密码邮件!");
		}
		try {
			// The mail task gets a fresh User holding only name, nickname and email, plus the
			// plain new password, and not the persisted entity.
			final User u = new User();
			u.setUserName(user.getUserName());
			u.setNickName(user.getNickName());
			u.setEmail(user.getEmail());
			final String resetPassword = newPwd;
			String newPassword = this.passwordEncoder.encodePassword(newPwd, null);
			user.changePassword(newPassword);
			this.userManager.updateUser(user);
			// The log names the acting administrator, taken from the current session, as well as
			// the target user.
			this.userLogger.logEvent(user.getId(), "admin-reset-password", ServletUtils.getRemoteAddr(request), "UserSystem", String.format("管理员 %s 重置用户 %s 密码", UserSessionFactory.currentUser().getUserName(),user.getUserName()));
			
			if(null != sendPasswordMail && sendPasswordMail){
				this.taskExecutor.execute(new Runnable(){
					@Override
					public void run() {
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("user", u);
				        map.put("newPwd", resetPassword);
				        map.put("date", new Date());
						try {
							mailService.sendMailByTemplate(u.getEmail(), resetPasswordMailSubject, resetPasswordMailTemplate, map);
						} catch (MessagingException e) {
							e.printStackTrace();
						}
					}
				});
			}
			return new ServiceResult(1);
		} 
		catch (Exception e) {
			return new ServiceResult(9, "重置密码失败：" + e.getMessage(), e);
		}
	}
	
	@ActionMethod(response="json")
	public ServiceResult resetpasswordbytoken(@ResourceVariable String personId,RequestParameters params,HttpServletRequest request){
		String newPwd = params.getParameter("newPwd", String.class);
		String tokenId = params.getParameter("tokenId", String.class);
		String checkCode = params.getParameter("checkCode", String.class);
		
		Token token = this.userManager.getTokenById(tokenId);
		if(null != token){
			if(!token.isValid()) return new ServiceResult(-2,"当前授权已失效,请重新申请重置密码操作");
			//检查验证码编号
			if(!StringUtils.equals(checkCode, token.getCheckCode())){
				return new ServiceResult(-2,"验证码错误，无法重置密码");
			}
			newPwd = StringUtils.trim(newPwd);
			//检测新密码的安全性
			if(newPwd.length() < 6) return new ServiceResult(-2,"为了您账号的安全，密码不能少于 6 位");
			if(this.badPasswordList.contains(newPwd) || newPwd.equals(StringUtils.repeat(newPwd.substring(0, 1), newPwd.length()))){
				return new ServiceResult(-2,"您的新密码不够安全请重新设定\n\n请不要使用 "+StringUtils.join(this.badPasswordList,',') + ",或者重复的字符(eg:111111)做为密码");
			}
			
			User user = this.userManager.getUserByPersonId(personId);
			if(null == user) return new ServiceResult(-1,"用户并不存在");
			if(!isTokenOwner(token, user)){
				return new ServiceResult(-2,"当前操作未经授权，请按流程进行操作");
			}
			try {
				String newPassword = this.passwordEncoder.encodePassword(newPwd, null);
				user.changePassword(newPassword);
				this.userManager.updateUser(user);
				
				token.setStatus(Token.Status.Used);	//授权令牌已经使用
				this.userManager.updateToken(token);
				
				// The event is recorded as an administrator reset, using the current session's
				// user name as the actor, even though the change was authorized by the token.
				this.userLogger.logEvent(user.getId(), "admin-reset-password-by-token", ServletUtils.getRemoteAddr(request), "UserSystem", String.format("管理员 %s 重置用户 %s 密码", UserSessionFactory.currentUser().getUserName(),user.getUserName()));
				return new ServiceResult(1);
			} catch (Exception e) {
				return new ServiceResult(9,"重置密码失败：" + e.getMessage(), e);
			}
		}
		else{
			return new ServiceResult(-2,"当前操作未经授权，请按流程进行操作");
		}
	}
	
	private boolean isTokenOwner(Token token, User user){
		// A token belongs to a user when its owner equals either the raw user id or the URI from
		// protocolRegistry; findpassword and sendActiveMail both store the URI form. A null owner
		// never matches.
		String owner = token.getOwner();
		if(null == owner) return false;
		return StringUtils.equals(owner, user.getId()) || StringUtils.equals(owner, this.protocolRegistry.getURI(user));
	}
	
	@ActionMethod(response="json")
	public Object invalidate(@ResourceVariable String id){
		User entity = this.userManager.getUser(id);
		if(null == entity){
			return new ServiceResult(-1);
		}
		this.userManager.invalidateUser(entity);
		return new ServiceResult(1);
	}
	
	@ActionMethod(response="json")
	public Object register(RequestParameters params,HttpServletRequest request){
		String userName = params.getParameter("userName",String.class);
		String nickName = params.getParameter("nickName",String.class);
		String password = params.getParameter("password",String.class);
		String gender = params.getParameter("gender", String.class);
		if(StringUtils.isBlank(userName) || StringUtils.isBlank(password)){
			return new ServiceResult(-2,"用户名和密码为必填!");
		}
		userName = StringUtils.trim(userName);
		password = StringUtils.trim(password);
		if(password.length() < 6) return new ServiceResult(-2,"为了您账号的安全，密码不能少于 6 位");
		if(this.badPasswordList.contains(password) || password.equals(StringUtils.repeat(password.substring(0, 1), password.length()))){
			return new ServiceResult(-2,"您的新密码不够安全请重新设定\n\n请不要使用 "+StringUtils.join(this.badPasswordList,',') + ",或者重复的字符(eg:111111)做为密码");
		}
		
		String email = params.getParameter("email",String.class);
		User user = null;
		// The uniqueness lookup uses the trimmed email as typed, while the stored value is
		// lower-cased further down.
		if(StringUtils.isNotBlank(email)){
			email = StringUtils.trim(email);
			if(!EmailValidator.validate(email)) return new ServiceResult(-2,"不合法的Email地址!");
			user = this.userManager.getUserByEmail(email);
			if(null != user) return new ServiceResult(-2,"该Email已被注册!");
		}
		else if(this.activeRequiredByEmail){
			return new ServiceResult(-2,"Email必填!");
		}
		
		user = this.userManager.getUserByUserName(userName);
		if(null != user) return new ServiceResult(-2,"用户名已存在!");
		user = new User();
		user.setUserName(userName);
		if(StringUtils.isNotBlank(gender)){
			try{
				// The gender parameter must match an enum constant name exactly; anything else,
				// blank included, becomes Gender.Unknow.
				user.setGender(Gender.valueOf(gender));
			}
			catch(Exception e){
				user.setGender(Gender.Unknow);
			}
		}
		else{
			user.setGender(Gender.Unknow);
		}
		if(StringUtils.isBlank(nickName)){
			user.setNickName(userName);
		}
		else{
			user.setNickName(nickName);
		}
		if(StringUtils.isNotBlank(email)){
			user.setEmail(email.toLowerCase());
		}
		user.setPassword(this.passwordEncoder.encodePassword(password, null));
		user.setRegDate(new Date());
		
		// This call also persists the user, so registration is not saved without it.
		sendActiveMail(user, ServletUtils.getFullContextPath(request));
		return new ServiceResult(1);
	}
	
	/**
	 * Persists the user and, when activation by email is required, issues a non-expiring
	 * "user-register" token and mails its id in the background.
	 */
	private void sendActiveMail(User user,final String hostUrl){
		// The mail model receives a detached copy holding only display fields, and not the entity
		// handed to createUser.
		final User u = new User();
		u.setUserName(user.getUserName());
		u.setNickName(user.getNickName());
		u.setEmail(user.getEmail());
		u.setGender(user.getGender());

		// Storing the user disabled means it stays unusable until active() clears the flag.
		if(this.activeRequiredByEmail){
			user.setDisabled(true);
		}
		this.userManager.createUser(user,true);
		
		if(this.activeRequiredByEmail){
			final Token token = new Token();
			token.setSn(UUID.generateUUID());
			token.setOwner(this.protocolRegistry.getURI(user));
			token.setEnabled(true);
			token.setName("用户["+user.getUserName()+"]的注册激活令牌.");
			token.setType("user-register");
			// The token is created only after createUser has run, and the id assigned here is what
			// the mail carries.
			this.userManager.createToken(token);
			
			this.taskExecutor.execute(new Runnable(){
				@Override
				public void run() {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("user", u);
			        // Only the token id is exposed; active() receives it back as the "token"
			        // parameter and loads the token with getTokenById.
			        map.put("token", token.getId());
			        map.put("hostUrl", hostUrl);
			        try {
						mailService.sendMailByTemplate(u.getEmail(), activeMailSubject, activeMailTemplate, map);
					} catch (MessagingException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	@ActionMethod(response="view")
	public Object active(RequestParameters params){
		String id = params.getParameter("token", String.class);
		ModelAndView mav = new ModelAndView(this.activeViewName);
		if(StringUtils.isBlank(id)){
			mav.addObject("error", "错误，未找到Token");
			return mav;
		}
		
		Token token = this.userManager.getTokenById(id);
		// Only tokens of type "user-register" are accepted, so a find-password token id cannot
		// activate an account.
		if(null == token || !"user-register".equals(token.getType())){
			mav.addObject("error", "错误，未找到Token");
			return mav;
		}
		if(!token.isValid()){
			mav.addObject("error", "错误，Token已失效,激活失败!");
			return mav;
		}
		
		User user = null;
		if(token.getOwner().length() == 32){ //means uuid
			user = this.userManager.getUser(token.getOwner());
		}
		else{
			// The other owner form is a protocol URI, resolved back to a User through the
			// registry.
			user = this.protocolRegistry.getObject(token.getOwner(),User.class);
		}
		if(null == user){
			mav.addObject("error", "错误，注册用户不存在!");
		}
		else{
			// Activation clears the user's disabled and locked flags and enables, unlocks and
			// activates every account before saving.
			user.setDisabled(false);
			user.setLocked(false);
			for(Account account : user.getAccounts()){
				account.setEnabled(true);
				account.setLocked(false);
				account.setStatus(Account.Status.Actived);
			}
			this.userManager.updateUser(user);
			
			token.setStatus(Token.Status.Used);	//授权令牌已经使用
			this.userManager.updateToken(token);
			
			mav.addObject("message", "激活成功!");
		}
		
		return mav;
	}
	
	@Override
	@ActionMethod(request="pojo",response="json")
	public Object create(@ParameterObject User user){
		user.setRegDate(new Date());
		if(StringUtils.isBlank(user.getNickName())){
			user.setNickName(user.getUserName());
		}
		user.setUserName(user.getUserName().toLowerCase());
		User exist = this.userManager.getUserByUserName(user.getUserName());
		if(null != exist){
			return new ServiceResult(-2,"用户名已存在");
		}
		
		if(null != user.getAccounts() && !user.getAccounts().isEmpty()){
			for(Account account : user.getAccounts()){
				// Each account must carry a loginId, since it is lower-cased before the lookup.
				account.setLoginId(account.getLoginId().toLowerCase());
				exist = this.userManager.getUserByLoginId(account.getLoginId());
				if(null != exist){
					return new ServiceResult(-2,"登录账号["+account.getLoginId()+"]已存在");
				}
			}
		}
		else{
			// When no accounts are given, the user name is also checked against existing login
			// ids.
			exist = this.userManager.getUserByLoginId(user.getUserName());
			if(null != exist){
				return new ServiceResult(-2,"登录账号["+user.getUserName()+"]已存在，请使用其它用户名");
			}
		}
		
		// A blank password becomes the encoded default password; otherwise the given plain
		// password is encoded.
		encodeUserPassword(user);
		this.userManager.createUser(user,true);
		
		return new ServiceResult(1);
	}
	
	@ActionMethod(response="ext-grid")
	public Object query(RequestParameters reqParams, Range range, Sorter sorter){
		if (null == sorter) sorter = new Sorter().asc("userName");
		String partWord = (String)reqParams.getParameter("partWord");
		
		UserCondition condition = new UserCondition();
		condition.setPartWord(partWord);
		PaginationSupport<User> ps = this.userManager.searchUsers(condition, range, sorter);
		ResultSet rs = new ResultSet(ps);
		
		//处理URI字段
		rs.addField("uri", new Fetcher<String>(){
			public String fetch(Row row, Object propName) {
				Object original = row.getOriginal();
				if(null != original){
					return protocolRegistry.getURI(original); 
				}
				return null;
			}
		});
		// Overrides the password column so that it is always null in grid output.
		rs.addField("password", new Fetcher<String>(){
			public String fetch(Row row, Object propName) {
				return null;
			}
		});
		// Rebuilds the accounts column with passwords removed. A conversion failure stops the
		// loop, and the accounts converted so far are returned.
		rs.addField("accounts", new Fetcher<JSONArray>(){
			public JSONArray fetch(Row row, Object propName) {
				JSONArray array = new JSONArray();
				@SuppressWarnings("unchecked")
				List<Account> accounts = (List<Account>)row.getValue("accounts");
				try {
					for(Account account : accounts){
						JSONObject json = (JSONObject)jsonTransformer.transformPojo2Jso(account);
						json.remove("password");
						array.put(json);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return array;
			}
		});
		return rs;
	}
	
	@ActionMethod(response="json")
	public Object datatableselect(RequestParameters params){
		Sorter sorter = new Sorter().asc("userName");
		String sEcho = params.getParameter("sEcho", String.class);
		Integer start = params.getParameter("iDisplayStart",Integer.class);
		Integer size = params.getParameter("iDisplayLength",Integer.class);
		String partWord = params.getParameter("sSearch", String.class);
		String[] roles = params.getParameter("roles", String[].class);
		String[] groups = params.getParameter("groups", String[].class);
		
		if(null == start || start < 0){
			start = 0; //默认第1页
		}
		// The page size never drops below 10, so iDisplayLength 5 becomes 10 and 25 stays 25; a
		// negative start becomes 0.
		if(null == size || size < 10){
			size = 10;
		}
		Range range = new Range(start,size);
		
		UserCondition condition = new UserCondition();
		if(null != roles){
			condition.setRoleId(roles);
		}
		if(null != groups){
			condition.setGroupId(groups);
		}
		condition.setPartWord(partWord);
		PaginationSupport<User> ps = this.userManager.searchUsers(condition, range, sorter);
		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put("sEcho", sEcho);
			// The unfiltered total counts users with an empty condition, while the display total
			// is the filtered count of the search.
			json.put("iTotalRecords", this.userManager.countUsers(new UserCondition()));
			json.put("iTotalDisplayRecords", ps.getTotalCount());
			JSONArray jsonArray = new JSONArray();
			for (User user : ps.getItems()) {
				JSONArray dataArray = new JSONArray();
				// The first cell holds a selection checkbox and a hidden input with the nickname.
				// Every user-supplied value is HTML-escaped because these strings are inserted as
				// markup.
				dataArray.put("<input type=\"checkbox\" name=\"checkbox\" value=\""+StringEscapeUtils.escapeHtml4(user.getId())+"\"/>"
						+"<input type=\"hidden\" id=\"name_"+StringEscapeUtils.escapeHtml4(user.getId())+"\" value=\""+StringEscapeUtils.escapeHtml4(user.getNickName())+"\"/>");
				dataArray.put(StringEscapeUtils.escapeHtml4(user.getUserName()));
				dataArray.put(StringEscapeUtils.escapeHtml4(user.getNickName()));
				dataArray.put(user.getGender()==null?"":MessageUtils.getLocaleMessage(user.getGender(),""));
				// The last column shows enabled status, so a disabled user displays "否" and an
				// active one "是".
				dataArray.put(user.isDisabled() ? "否" : "是");
				jsonArray.put(dataArray);
			}
			json.put("aaData", jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	@ActionMethod(response="json")
	public List<GroupLink> groups(@ResourceVariable String id){
		// An unknown id yields an empty list instead of an error.
		User entity = this.userManager.getUser(id);
		if(null == entity){
			return new ArrayList<GroupLink>();
		}
		return (List<GroupLink>)entity.getGroups();
	}
	
	@ActionMethod(request="json",response="json")
	public Object listByIds(RequestParameters reqParams){
		// Collects string ids from the JSON array. Failing to read any element aborts the whole
		// call with code -2 and the exception message.
		JSONArray ids = (JSONArray)reqParams.getParameter("ids");
		List<String> userIds = new ArrayList<String>();
		for (int i = 0; i < ids.length(); i++) {
			try {
				userIds.add(ids.getString(i));
			} catch (JSONException e) {
				e.printStackTrace();
				return new ServiceResult(-2,e.getMessage());
			}
		}
		List<User> list = this.userManager.getUsersByIds(userIds);
		JSONArray jsonArray = new JSONArray();
		for(User user : list){
			try {
				JSONObject json = (JSONObject)this.jsonTransformer.transformPojo2Jso(user);
				//删除密码等敏感数据
				json.remove("password");
				if(json.has("accounts")){
					JSONArray accounts = json.getJSONArray("accounts");
					for (int i = 0; i < accounts.length(); i++) {
						JSONObject accountJson = accounts.getJSONObject(i);
						accountJson.remove("password");
					}
				}
				jsonArray.put(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jsonArray;
	}
	
	@ActionMethod(request="json",response="json")
	public Object listByPersonIds(RequestParameters reqParams){
		@SuppressWarnings("unchecked")
		List<String> ids = (List<String>)reqParams.getParameter("ids", List.class);
		Boolean excludeCurrentUser = reqParams.getParameter("excludeCurrentUser",Boolean.class);
		
		JSONArray jsonArray = new JSONArray();
		for(String personId : ids){
			//排除当前用户
			if(null != excludeCurrentUser && excludeCurrentUser && personId.equals(UserSessionFactory.currentUser().getPersonId())){
				continue;
			}
			User user = this.userManager.getUserByPersonId(personId);
			if(null != user){
				try {
					JSONObject json = (JSONObject)this.jsonTransformer.transformPojo2Jso(user);
					//删除密码等敏感数据
					json.remove("password");
					if(json.has("accounts")){
						JSONArray accounts = json.getJSONArray("accounts");
						for (int i = 0; i < accounts.length(); i++) {
							JSONObject accountJson = accounts.getJSONObject(i);
							accountJson.remove("password");
						}
					}
					jsonArray.put(json);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return jsonArray;
	}
	
	@ActionMethod(response="json")
	public Object simpleLogin(@ParameterVariable("loginId")String loginId, 
			@ParameterVariable("password")String password,HttpServletRequest request){
		if(StringUtils.isBlank(loginId) || StringUtils.isBlank(password)){
			return new ServiceResult(-2,"loginId and password is required.");
		}
		User user = this.userManager.getUserByLoginId(loginId);
		if(null == user) return new ServiceResult(-1);
		
		UserAdapter userAdapter = new UserAdapter(user, loginId);
		UserDetailAdapter userDetailAdapter = new UserDetailAdapter(userAdapter);
		if(!this.passwordEncoder.isPasswordValid(userDetailAdapter.getPassword(), password, null)){
			return new ServiceResult(-2,"bad login or password.");
		}
		
		// Status is checked only after a correct password, so a wrong password never reveals that
		// a user is disabled or locked.
		if(!userDetailAdapter.isEnabled() || !userDetailAdapter.isAccountNonLocked()){
			return new ServiceResult(-2,"user is disabled or locked.");
		}
		UsernamePasswordAuthenticationToken authentication = new UsernamePasswordAuthenticationToken(
				userDetailAdapter, userDetailAdapter.getPassword(), userDetailAdapter.getAuthorities());
		authentication.setDetails(new ProxyWebAuthenticationDetails(request));
		
		// Installing the authentication in the SecurityContext makes later calls on this thread
		// see the user as logged in.
		SecurityContextHolder.getContext().setAuthentication(authentication);
		// The payload is the same sanitized JSON that retrieve returns for the user's id.
		return new ServiceResult(1,this.retrieve(user.getId()));
	}
	
	@ActionMethod(response="json")
	public Object refreshCurrentUser(HttpServletRequest request){
		AuthenticatedUser currentUser =  UserSessionFactory.currentUser();
		// Anonymous or unauthenticated sessions return code 9 and nothing is rebuilt.
		if(currentUser.isAnonymousUser() || !currentUser.isAuthenticated()){
			return new ServiceResult(9,"no login user or anonymous user, do not refresh.");
		}
		User user = this.userManager.getUser(currentUser.getUserId());
		if(null != user){
			UserAdapter userAdapter = new UserAdapter(user);
			UserDetailAdapter userDetailAdapter = new UserDetailAdapter(userAdapter);
			UsernamePasswordAuthenticationToken authentication = new UsernamePasswordAuthenticationToken(
					userDetailAdapter, userDetailAdapter.getPassword(), userDetailAdapter.getAuthorities());
			authentication.setDetails(new ProxyWebAuthenticationDetails(request));
			SecurityContextHolder.getContext().setAuthentication(authentication);
			
			return new ServiceResult(1);
		}
		return new ServiceResult(-1,"not found user, do not refresh.");
	}
	
	private void encodeUserPassword(User object){
		// Uses the default password when none is given, then stores the encoded value through
		// changePassword.
		String password = object.getPassword();
		if(StringUtils.isBlank(password)){
			password = this.defaultPassword;
		}
		object.changePassword(this.passwordEncoder.encodePassword(password, null));
	}
	
	@ActionMethod(response="json")
	public Object getAccounts(@ParameterVariable("personId") String personId, RequestParameters reqParams){
		User user = this.userManager.getUserByPersonId(personId);
		if(null == user){
			return new ServiceResult(-1);
		}
		JSONArray array = new JSONArray();
		try {
			for(Account account : user.getAccounts()){
				JSONObject json = (JSONObject)jsonTransformer.transformPojo2Jso(account);
				json.remove("password");	//删除密码等敏感数据
				array.put(json);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return array;
	}

	@ActionMethod(response="json")
	public Object getOneAccount(@ResourceVariable String id, RequestParameters reqParams){
		String personId = reqParams.getParameter("personId",String.class);
		User user = this.userManager.getUserByPersonId(personId);
		if(null == user){
			return new ServiceResult(-1);
		}
		if(null == user.getAccounts() || user.getAccounts().size() == 0)
		{
			return new ServiceResult(-1);
		}
		for(User.Account account : user.getAccounts()){
			if(StringUtils.equals(id, account.getId())){
				JSONObject json = (JSONObject)this.jsonTransformer.transformPojo2Jso(account);
				json.remove("password");	//删除密码等敏感数据
				return json;
			}
		}
		return new ServiceResult(-1);
	}
	
	@ActionMethod(request="json",response="json")
	public Object addAccount(@ResourceVariable String personId,@ParameterObject JSONObject updateObj){
		User user = this.userManager.getUserByPersonId(personId);
		if(null == user){
			return new ServiceResult(-1);
		}
		Account account = new Account();
		BeanUpdater.updateObject(account, updateObj);
		//如果账号密码为空，则沿用用户的密码
		if(StringUtils.isBlank(account.getPassword())){
			// The user's stored value is already encoded, so it is copied without encoding it
			// again.
			account.setPassword(user.getPassword());
		}
		else{
			account.setPassword(this.passwordEncoder.encodePassword(account.getPassword(), null));	//新增账号加密后赋值
		}
		user.addAccount(account);
		this.userManager.updateUser(user);
		return new ServiceResult(1);
	}
	
	@ActionMethod(request="json",response="json")
	public Object updateAccount(@ResourceVariable String personId,@ParameterObject JSONObject updateObj) throws Exception{
		//此处修改的是User实体的状态
		String id = updateObj.getString("id");
		User user = this.userManager.getUserByPersonId(personId);
		if(null == user){
			return new ServiceResult(-1);
		}
		if(null != user.getAccounts() && user.getAccounts().size() != 0)
		{
			for(User.Account account : user.getAccounts()){
				if(StringUtils.equals(id, account.getId())){
					BeanUpdater.updateObject(account, updateObj);
					// BeanUpdater first copies the plain password, and this step replaces it with
					// its encoded form; without it the plain text would be stored.
					if(updateObj.has("password")){
						account.setPassword(this.passwordEncoder.encodePassword(account.getPassword(), null));
					}
				}
			}
		}
		this.userManager.updateUser(user);
		return new ServiceResult(1);
	}
	
	@ActionMethod(request="json",response="json")
	public Object updateAccountPwd(@ResourceVariable String personId,@ParameterObject JSONObject updateObj) throws Exception{
		//此处修改的是User实体的状态
		String id = updateObj.getString("id");
		String pwd = updateObj.getString("password");
		User user = this.userManager.getUserByPersonId(personId);
		if(null == user){
			return new ServiceResult(-1);
		}
		if(null != user.getAccounts() && user.getAccounts().size() != 0)
		{
			for(User.Account account : user.getAccounts()){
				if(StringUtils.equals(id, account.getId())){
					account.setPassword(this.passwordEncoder.encodePassword(pwd, null));
				}
			}
		}
		this.userManager.updateUser(user);
		return new ServiceResult(1);
	}
	
	@ActionMethod(response="json")
	public Object deleteAccount(@ResourceVariable String id, RequestParameters reqParams){
		String personId = reqParams.getParameter("personId",String.class);
		User user = this.userManager.getUserByPersonId(personId);
		if(null == user){
			return new ServiceResult(-1);
		}
		Collection<Account> colls = new ArrayList<Account>();
		if(null != user.getAccounts() && user.getAccounts().size() != 0)
		{
			for(User.Account account : user.getAccounts()){
				if(StringUtils.equals(id, account.getId())){
					user.getAccounts().remove(account);
					// Leaving the loop right after the removal avoids iterating further over a
					// collection that has just been changed.
					break;
				}
			}
		}
		colls.addAll(user.getAccounts());
		user.setAccounts(colls);
		this.userManager.updateUser(user);
		return new ServiceResult(1);
	}
	
	@ActionMethod(response="json")
	public Object parsebirthday(@ResourceVariable String idNumber, RequestParameters params){
		if("collection".equalsIgnoreCase(idNumber)){
			idNumber = params.getParameter("idNumber", String.class);
		}
		String format = params.getParameter("format", String.class);
		if(StringUtils.isBlank(idNumber)){
			return new ServiceResult(-2,"未传入身份证号!");
		}
		Date birthday = IDNumberUtil.parseBirthday(idNumber);
		if(null == birthday){
			return new ServiceResult(-1,"不能解析出生日期!");
		}
		// The format is a DateFormatUtils pattern, e.g. "yyyy-MM-dd" gives a string such as
		// "1990-05-17". An invalid pattern falls through to returning the raw Date.
		if(StringUtils.isNotBlank(format)){
			try{
				return new ServiceResult(1,"success", DateFormatUtils.format(birthday, format));
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		return new ServiceResult(1,birthday);
	}
	
	public void autoLogin(User user,HttpServletRequest request){
		//自动登录
		UserAdapter userAdapter = new UserAdapter(user);
		UserDetailAdapter userDetailAdapter = new UserDetailAdapter(userAdapter);
		UsernamePasswordAuthenticationToken authentication = new UsernamePasswordAuthenticationToken(
				userDetailAdapter, userDetailAdapter.getPassword(), userDetailAdapter.getAuthorities());
		authentication.setDetails(new ProxyWebAuthenticationDetails(request));
		SecurityContextHolder.getContext().setAuthentication(authentication);
	}
}
