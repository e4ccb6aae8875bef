/*
 * Maps one access-control entry to table us_acl, and dynamic insert and update write only the
 * columns that are set or changed. The plain int permission holds the granted bits, and inclusion
 * compares them with a requested permission through IntegerPermission. Priority is kept as a
 * separate number beside it.
 */
package com.welribex.usersystem.domain;

import com.welribex.framework.annotation.PrimaryKey;
import com.welribex.framework.bean.DomainObject;
import com.welribex.framework.security.acl.IntegerPermission;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Access control: the permission bits a subject (URI of a user, group or role) holds on a resource
 * (URI).
 */
@Entity(name = "us.acl")
@Table(name = "us_acl")
@org.hibernate.annotations.Entity(dynamicInsert = true, dynamicUpdate = true)
public class Acl implements DomainObject {
	private static final long serialVersionUID = 2209614770215361843L;
	@PrimaryKey
	private String id;
	private String subject;
	private String resource;
	private int permission;
	private int priority;
	private String description;

	/**
	 * Whether this ACL grants every bit of the given permission.
	 */
	public boolean inclusion(IntegerPermission p) {
		// A new wrapper is built on each call, so a value changed through setPermission counts at
		// once.
		return new IntegerPermission(permission).inclusion(p);
	}

	@Id
	@Column(length = 36)
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	/**
	 * Subject and resource URIs are limited to 200 characters by their columns.
	 */
	@Column(length = 200)
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	@Column(length = 200)
	public String getResource() {
		return resource;
	}
	public void setResource(String resource) {
		this.resource = resource;
	}
	public int getPermission() {
		return permission;
	}
	public void setPermission(int permission) {
		this.permission = permission;
	}
	public int getPriority() {
		return priority;
	}
	public void setPriority(int priority) {
		this.priority = priority;
	}
	@Column(length = 500)
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
}
