/*
 * Maps a user group to us_group, and dynamic insert and update write only set or changed columns.
 * Groups form a tree through parentId and belong to a domain through domainId. Code, number and
 * the system flag are plain columns alongside.
 */
package com.welribex.usersystem.domain;

import com.welribex.framework.annotation.PrimaryKey;
import com.welribex.framework.bean.DomainObject;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A user group, kept in a tree through parentId.
 */
@Entity(name = "us.group")
@Table(name = "us_group")
@org.hibernate.annotations.Entity(dynamicInsert = true, dynamicUpdate = true)
public class Group implements DomainObject {
	private static final long serialVersionUID = -7431698214706125093L;
	@PrimaryKey
	private String id;
	private String name;
	private String description;
	/**
	 * Only the parent's id is stored, not the parent object, so walking up the tree takes one
	 * lookup per level.
	 */
	private String parentId;
	private String domainId;
	/**
	 * Maps to a boolean column, and a new group starts with false.
	 */
	private boolean system;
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
	@Column(length = 500)
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	@Column(length = 36)
	public String getParentId() {
		return parentId;
	}
	public void setParentId(String parentId) {
		this.parentId = parentId;
	}
	@Column(length = 36)
	public String getDomainId() {
		return domainId;
	}
	public void setDomainId(String domainId) {
		this.domainId = domainId;
	}
	public boolean isSystem() {
		return system;
	}
	public void setSystem(boolean system) {
		this.system = system;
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
}
