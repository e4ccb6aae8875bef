package com.welribex.usersystem.domain;

import com.welribex.framework.annotation.PrimaryKey;
import com.welribex.framework.bean.DomainObject;
import com.welribex.framework.exception.NotSupportedException;
import com.welribex.usersystem.Constants;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A domain, kept in a tree through parentId; the top-level domains hang under the global domain.
 */
@Entity(name = "us.domain")
@Table(name = "us_domain")
@org.hibernate.annotations.Entity(dynamicInsert = true, dynamicUpdate = true)
public class Domain implements DomainObject {
	private static final long serialVersionUID = -1862354701338925067L;
	@PrimaryKey
	private String id;
	private String name;
	private String parentId;
	/**
	 * URI of the object owning the domain.
	 */
	private String owner;
	private String code;
	private int number;

	@Id
	@Column(length = 36)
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
	@Column(length = 36)
	public String getParentId() {
		return parentId;
	}
	public void setParentId(String parentId) {
		this.parentId = parentId;
	}
	@Column(length = 200)
	public String getOwner() {
		return owner;
	}
	public void setOwner(String owner) {
		this.owner = owner;
	}
	@Column(length = 50)
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	/**
	 * Sort order among siblings.
	 */
	public int getNumber() {
		return number;
	}
	public void setNumber(int number) {
		this.number = number;
	}

	/**
	 * The root domain everything belongs to unless told otherwise. Its id is fixed (the parent id
	 * of the top-level domains) and its overridden setters throw NotSupportedException.
	 */
	public static final Domain GLOBAL_DOMAIN = new GlobalDomain();
	private static class GlobalDomain extends Domain {
		private static final long serialVersionUID = 5404183395270461772L;
		@Override
		public String getId() {
			return Constants.DOMAIN_NOTE_PARENTID;
		}
		@Override
		public String getName() {
			return "GLOBAL";
		}
		@Override
		public void setId(String id) {
			throw new NotSupportedException("should not been invoke!");
		}
		@Override
		public void setName(String name) {
			throw new NotSupportedException("should not been invoke!");
		}
	}
}
