/*
 * Maps a role to us_role, and dynamic insert and update write only set or changed columns. Each
 * role belongs to a domain through domainId, and its type marks it as System or Normal. The type
 * is stored by constant name.
 */
package com.welribex.usersystem.domain;

import com.welribex.framework.annotation.PrimaryKey;
import com.welribex.framework.bean.DomainObject;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 角色
 */
@Entity(name = "us.role")
@Table(name = "us_role")
@org.hibernate.annotations.Entity(dynamicInsert = true, dynamicUpdate = true)
public class Role implements DomainObject {
	private static final long serialVersionUID = 4128806352297136489L;

	public enum Type {
		/** Made by the system at set-up; may be neither updated nor deleted. */
		System,
		/**
		 * Any role not made at set-up.
		 */
		Normal
	}

	@PrimaryKey
	private String id;
	private String name;
	private String description;
	/**
	 * New Role objects start as Normal unless setType says otherwise.
	 */
	private Type type = Type.Normal;
	private String domainId;
	/**
	 * Code is a short text of up to 50 characters, separate from the id.
	 */
	private String code;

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
	@Column(length = 500)
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	@Enumerated(EnumType.STRING)
	public Type getType() {
		return type;
	}
	public void setType(Type type) {
		this.type = type;
	}
	@Column(length = 36)
	public String getDomainId() {
		return domainId;
	}
	public void setDomainId(String domainId) {
		this.domainId = domainId;
	}
	@Column(length = 50)
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
}
