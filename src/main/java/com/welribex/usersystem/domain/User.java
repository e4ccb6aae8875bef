/*
 * Maps a user to us_user and keeps three owned child collections: accounts, group links and role
 * links. Each child is a table whose rows point back through user_id. Every add goes through
 * own(), which sets the back-pointer and gives a blank key a fresh UUID, and the collection
 * setters do the same for loaded collections handed to them. Group and role links are matched by
 * the referenced group or role id, not by linkId. SYSTEM and ANONYMOUS are fixed instances whose
 * identity getters ignore the inherited fields.
 */
package com.welribex.usersystem.domain;

import com.welribex.framework.annotation.PrimaryKey;
import com.welribex.framework.bean.DomainObject;
import com.welribex.framework.exception.NotSupportedException;
import com.welribex.framework.security.ApplicationThreadUserFactory;
import com.welribex.framework.util.UUID;
import com.welribex.usersystem.enums.Gender;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapKeyColumn;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Hibernate;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * A user. Its accounts and its group and role links belong to it: sub-documents in MongoDB, rows
 * that point back at ownerUser in Hibernate.
 */
@Entity(name = "us.user")
@Table(name = "us_user")
@org.hibernate.annotations.Entity(dynamicInsert = true, dynamicUpdate = true)
public class User implements DomainObject {
	private static final long serialVersionUID = 3861027465102937412L;
	@PrimaryKey
	private String id;
	private String personId;
	/**
	 * New users start in the global domain, and the id is read from GLOBAL_DOMAIN each time an
	 * instance is created.
	 */
	private String domainId = Domain.GLOBAL_DOMAIN.getId();
	private String userName;
	private String nickName;
	/**
	 * Also copied into new accounts by addAccount(String), and pushed to password accounts by
	 * changePassword.
	 */
	private String password;
	private String email;
	private String mobile;
	private String weixin;
	private String description;
	private String timeZone;
	/**
	 * Defaults to Gender.Unknow and is stored by constant name.
	 */
	private Gender gender = Gender.Unknow;
	private Date regDate;
	private boolean disabled;
	private boolean locked;
	/**
	 * Set by invalidation instead of deleting the user.
	 */
	private boolean invalid;
	private int status;
	private Map<String, Object> attributes = new HashMap<String, Object>();
	/**
	 * All three child collections start empty, so the add methods and lookups work on a new user
	 * without null checks.
	 */
	private Collection<Account> accounts = new ArrayList<Account>();
	private Collection<GroupLink> groups = new ArrayList<GroupLink>();
	private Collection<RoleLink> roles = new ArrayList<RoleLink>();

	@Id
	@Column(length = 36)
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	@Column(length = 36)
	public String getPersonId() {
		return personId;
	}
	public void setPersonId(String personId) {
		this.personId = personId;
	}
	@Column(length = 36)
	public String getDomainId() {
		return domainId;
	}
	public void setDomainId(String domainId) {
		this.domainId = domainId;
	}
	@Column(length = 100)
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	@Column(length = 100)
	public String getNickName() {
		return nickName;
	}
	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
	@Column(length = 200)
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	@Column(length = 100)
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	@Column(length = 50)
	public String getMobile() {
		return mobile;
	}
	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
	@Column(length = 100)
	public String getWeixin() {
		return weixin;
	}
	public void setWeixin(String weixin) {
		this.weixin = weixin;
	}
	@Column(length = 500)
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	@Column(length = 50)
	public String getTimeZone() {
		return timeZone;
	}
	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}
	@Enumerated(EnumType.STRING)
	public Gender getGender() {
		return gender;
	}
	public void setGender(Gender gender) {
		this.gender = gender;
	}
	@Temporal(TemporalType.TIMESTAMP)
	public Date getRegDate() {
		return regDate;
	}
	public void setRegDate(Date regDate) {
		this.regDate = regDate;
	}
	public boolean isDisabled() {
		return disabled;
	}
	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}
	public boolean isLocked() {
		return locked;
	}
	public void setLocked(boolean locked) {
		this.locked = locked;
	}
	public boolean isInvalid() {
		return invalid;
	}
	public void setInvalid(boolean invalid) {
		this.invalid = invalid;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Hibernate keeps the values as strings; MongoDB keeps them as a sub-document.
	 */
	@ElementCollection(targetClass = String.class, fetch = FetchType.EAGER)
	@CollectionTable(name = "us_user_attribute", joinColumns = @JoinColumn(name = "user_id"))
	@MapKeyColumn(name = "attr_name", length = 100)
	@Column(name = "attr_value", length = 500)
	@Fetch(FetchMode.SUBSELECT)
	public Map<String, Object> getAttributes() {
		return attributes;
	}
	public void setAttributes(Map<String, Object> attributes) {
		this.attributes = attributes;
	}

	/**
	 * Cascade ALL saves, updates and deletes accounts with the user. mappedBy makes the account's
	 * ownerUser, not this collection, write user_id, which is why own() must set it before saving.
	 */
	@OneToMany(mappedBy = "ownerUser", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
	@Fetch(FetchMode.SUBSELECT)
	public Collection<Account> getAccounts() {
		return accounts;
	}
	/**
	 * Makes this user the owner of every account (a collection Hibernate is still loading already
	 * knows its owner).
	 */
	public void setAccounts(Collection<Account> accounts) {
		this.accounts = accounts;
		// Iterating would force Hibernate to load an uninitialized collection, so the loop runs
		// only for a plain or already loaded one and leaves a pending one as it is.
		if (Hibernate.isInitialized(accounts)) {
			for (Account account : accounts) {
				own(account);
			}
		}
	}
	@OneToMany(mappedBy = "ownerUser", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
	@Fetch(FetchMode.SUBSELECT)
	public Collection<GroupLink> getGroups() {
		return groups;
	}
	public void setGroups(Collection<GroupLink> groups) {
		this.groups = groups;
		// Same rule as setAccounts: only a loaded collection is walked and owned.
		if (Hibernate.isInitialized(groups)) {
			for (GroupLink link : groups) {
				own(link);
			}
		}
	}
	@OneToMany(mappedBy = "ownerUser", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
	@Fetch(FetchMode.SUBSELECT)
	public Collection<RoleLink> getRoles() {
		return roles;
	}
	public void setRoles(Collection<RoleLink> roles) {
		this.roles = roles;
		// Same rule again for role links.
		if (Hibernate.isInitialized(roles)) {
			for (RoleLink link : roles) {
				own(link);
			}
		}
	}

	/**
	 * Sets the owner and, only when the id is blank, a new UUID. An account that already has an id
	 * keeps it, so re-owning saved children leaves their keys unchanged.
	 */
	private void own(Account account) {
		account.setOwnerUser(this);
		if (StringUtils.isBlank(account.getId())) {
			account.setId(UUID.generateUUID());
		}
	}
	/**
	 * Works the same for links, but the generated key goes into linkId, because id holds the
	 * referenced group or role id.
	 */
	private void own(Link link) {
		link.setOwnerUser(this);
		if (StringUtils.isBlank(link.getLinkId())) {
			link.setLinkId(UUID.generateUUID());
		}
	}

	/**
	 * Adds an account with this login id, enabled, active and holding the user's password; an
	 * account already holding the login id is kept instead.
	 */
	public void addAccount(String loginId) {
		// Matching uses StringUtils.equals, so a null loginId matches an account whose loginId is
		// also null, and then nothing is added.
		if (getAccountByLoginId(loginId) != null) {
			return;
		}
		Account account = new Account();
		account.setLoginId(loginId);
		// Copies the user's current password, which is null if none was set yet. Later changes
		// reach the account only through changePassword.
		account.setPassword(password);
		addAccount(account);
	}
	/**
	 * This overload has no duplicate check, so two accounts with the same login id can be added
	 * through it.
	 */
	public void addAccount(Account account) {
		own(account);
		accounts.add(account);
	}
	public void removeAccount(Account account) {
		// Account does not override equals, so Collection.remove takes out only this very
		// instance, not another account with the same id.
		accounts.remove(account);
	}
	public Account getAccountByLoginId(String loginId) {
		for (Account account : accounts) {
			// The first match in iteration order wins, and null comes back when none matches or
			// the list is empty.
			if (StringUtils.equals(loginId, account.getLoginId())) {
				return account;
			}
		}
		return null;
	}

	/**
	 * Sets the new (encoded) password on the user and on every account that signs in with a
	 * password, that is every account but the OpenID ones.
	 */
	public void changePassword(String password) {
		this.password = password;
		for (Account account : accounts) {
			// Example: a user with a Normal account "alice" and an Openid account gets the new
			// password on "alice" only, while the Openid account keeps its old value.
			if (account.getType() != Account.Type.Openid) {
				account.setPassword(password);
			}
		}
	}

	public void addGroup(Group group) {
		// Copies the group's id and name into a new link, so renaming the group later leaves this
		// copy unchanged. There is no duplicate check, so adding the same group twice gives two
		// links.
		addGroup(new GroupLink(group.getId(), group.getName()));
	}
	public void addGroup(GroupLink link) {
		own(link);
		groups.add(link);
	}
	public void removeGroup(Group group) {
		// Removes by group id, so every link to that group goes, not just one.
		removeGroupId(group.getId());
	}
	public boolean hasGroupId(String groupId) {
		return find(groups, groupId) != null;
	}
	public void removeGroupId(String groupId) {
		remove(groups, groupId);
	}

	public void addRole(Role role) {
		// Works like addGroup: the role's name is copied, and adding the same role again makes a
		// second link.
		addRole(new RoleLink(role.getId(), role.getName()));
	}
	public void addRole(RoleLink link) {
		own(link);
		roles.add(link);
	}
	public void removeRole(Role role) {
		removeRoleId(role.getId());
	}
	public boolean hasRoleId(String roleId) {
		return find(roles, roleId) != null;
	}
	public void removeRoleId(String roleId) {
		remove(roles, roleId);
	}

	/**
	 * Compares the referenced id (column ref_id), not linkId. It returns the first match, or null
	 * when there is none, including for an empty collection.
	 */
	private static Link find(Collection<? extends Link> links, String id) {
		for (Link link : links) {
			if (StringUtils.equals(id, link.getId())) {
				return link;
			}
		}
		return null;
	}
	private static void remove(Collection<? extends Link> links, String id) {
		// Iterator.remove drops entries during the loop without a ConcurrentModificationException,
		// so all links with the id are removed.
		for (Iterator<? extends Link> it = links.iterator(); it.hasNext();) {
			if (StringUtils.equals(id, it.next().getId())) {
				it.remove();
			}
		}
	}

	/**
	 * An account: a login id (user name, e-mail, OpenID identity ...) the user signs in with.
	 */
	@Entity(name = "us.account")
	@Table(name = "us_account")
	@org.hibernate.annotations.Entity(dynamicInsert = true, dynamicUpdate = true)
	public static class Account implements DomainObject {
		private static final long serialVersionUID = -2317906120964375528L;

		public enum Status {
			/** Registered, waiting for activation. */
			Noactive,
			Actived
		}

		public enum Type {
			/** Signs in with login id and password. */
			Normal,
			/**
			 * Openid accounts are skipped by changePassword and keep their own password value.
			 */
			Openid
		}

		@PrimaryKey
		private String id;
		private String loginId;
		private String password;
		private Type type = Type.Normal;
		/**
		 * New accounts start enabled, unlocked, active and of type Normal. addAccount(String) sets
		 * only the login id and password, so it gets these defaults.
		 */
		private Status status = Status.Actived;
		private boolean enabled = true;
		private boolean locked;
		private User ownerUser;

		@Id
		@Column(length = 36)
		public String getId() {
			return id;
		}
		public void setId(String id) {
			this.id = id;
		}
		@Column(length = 200)
		public String getLoginId() {
			return loginId;
		}
		public void setLoginId(String loginId) {
			this.loginId = loginId;
		}
		@Column(length = 200)
		public String getPassword() {
			return password;
		}
		public void setPassword(String password) {
			this.password = password;
		}
		@Enumerated(EnumType.STRING)
		public Type getType() {
			return type;
		}
		public void setType(Type type) {
			this.type = type;
		}
		@Enumerated(EnumType.STRING)
		public Status getStatus() {
			return status;
		}
		public void setStatus(Status status) {
			this.status = status;
		}
		public boolean isEnabled() {
			return enabled;
		}
		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}
		public boolean isLocked() {
			return locked;
		}
		public void setLocked(boolean locked) {
			this.locked = locked;
		}
		/**
		 * Lazy fetch, so loading an account alone leaves its user unloaded until it is first used.
		 * user_id here is the column this owning side writes.
		 */
		@ManyToOne(fetch = FetchType.LAZY)
		@JoinColumn(name = "user_id")
		public User getOwnerUser() {
			return ownerUser;
		}
		public void setOwnerUser(User ownerUser) {
			this.ownerUser = ownerUser;
		}
	}

	/**
	 * What group and role links share: id and name of the group or role, linkId of the link itself
	 * (its row in Hibernate), and the user holding it.
	 */
	@javax.persistence.MappedSuperclass
	public static abstract class Link implements DomainObject {
		private static final long serialVersionUID = 6020347716283910455L;
		@PrimaryKey
		private String linkId;
		private String id;
		private String name;
		private User ownerUser;

		protected Link() {
		}
		protected Link(String id, String name) {
			this.id = id;
			this.name = name;
		}

		@Id
		@Column(length = 36)
		public String getLinkId() {
			return linkId;
		}
		public void setLinkId(String linkId) {
			this.linkId = linkId;
		}
		/**
		 * Stored in column ref_id, while linkId is the key column.
		 */
		@Column(name = "ref_id", length = 36)
		public String getId() {
			return id;
		}
		public void setId(String id) {
			this.id = id;
		}
		@Column(length = 100)
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		@ManyToOne(fetch = FetchType.LAZY)
		@JoinColumn(name = "user_id")
		public User getOwnerUser() {
			return ownerUser;
		}
		public void setOwnerUser(User ownerUser) {
			this.ownerUser = ownerUser;
		}
	}

	/**
	 * 用户-组关联
	 */
	@Entity(name = "us.usergroup")
	@Table(name = "us_user_group")
	@org.hibernate.annotations.Entity(dynamicInsert = true, dynamicUpdate = true)
	public static class GroupLink extends Link implements com.welribex.framework.security.Group {
		private static final long serialVersionUID = -4417623659012734561L;

		/**
		 * Hibernate builds entities through a no-argument constructor, so loaded links come from
		 * here and get their fields set afterwards.
		 */
		public GroupLink() {
		}
		public GroupLink(String groupId, String name) {
			super(groupId, name);
		}
	}

	/**
	 * 用户-角色关联
	 */
	@Entity(name = "us.userrole")
	@Table(name = "us_user_role")
	@org.hibernate.annotations.Entity(dynamicInsert = true, dynamicUpdate = true)
	public static class RoleLink extends Link implements com.welribex.framework.security.Role {
		private static final long serialVersionUID = 2754183908836172540L;

		/**
		 * Same no-argument constructor as GroupLink, used when Hibernate loads role links.
		 */
		public RoleLink() {
		}
		public RoleLink(String roleId, String name) {
			super(roleId, name);
		}
	}

	/**
	 * The system itself: the framework's system identity with the system person. Its getters
	 * return fixed values and its overridden setters throw NotSupportedException.
	 */
	public static final User SYSTEM = new BuiltinUser(ApplicationThreadUserFactory.SYSTEM.getUserId(),
			Person.SYSTEM.getId(), ApplicationThreadUserFactory.SYSTEM.getUserName());
	/**
	 * Whoever has not signed in. Same fixed-value rules as SYSTEM.
	 */
	public static final User ANONYMOUS = new BuiltinUser("653f14a2eb6d43bbbff2d0f1a11048e6",
			"1e28d65d898c3ebb8fdde064ed246adb", "ANONYMOUS");

	/**
	 * Answers id, person id, both names and domain from its own final fields instead of the
	 * inherited ones. Setters for these five throw, while other setters such as setPassword still
	 * change the inherited fields.
	 */
	private static class BuiltinUser extends User {
		private static final long serialVersionUID = -6925513390218557190L;
		private final String fixedId;
		private final String fixedPersonId;
		private final String name;

		/**
		 * The super constructor still fills the inherited domainId from GLOBAL_DOMAIN, but
		 * getDomainId is overridden and never reads it.
		 */
		BuiltinUser(String id, String personId, String name) {
			this.fixedId = id;
			this.fixedPersonId = personId;
			this.name = name;
		}
		@Override
		public String getId() {
			return fixedId;
		}
		@Override
		public String getPersonId() {
			return fixedPersonId;
		}
		@Override
		public String getUserName() {
			return name;
		}
		@Override
		public String getNickName() {
			// Nick name and user name are the same fixed text, for example "ANONYMOUS" for the
			// anonymous user.
			return name;
		}
		@Override
		public String getDomainId() {
			return Domain.GLOBAL_DOMAIN.getId();
		}
		@Override
		public void setId(String id) {
			throw new NotSupportedException("should not been invoke!");
		}
		@Override
		public void setPersonId(String personId) {
			throw new NotSupportedException("should not been invoke!");
		}
		@Override
		public void setUserName(String userName) {
			throw new NotSupportedException("should not been invoke!");
		}
		@Override
		public void setNickName(String nickName) {
			throw new NotSupportedException("should not been invoke!");
		}
		@Override
		public void setDomainId(String domainId) {
			throw new NotSupportedException("should not been invoke!");
		}
	}
}
