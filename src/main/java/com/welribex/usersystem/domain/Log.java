/*
 * Maps one logged user event to us_log, and dynamic insert and update write only set or changed
 * columns. userName is stored next to userId rather than looked up, so the entry keeps the name as
 * it was when written. Every field is a plain column with no link to other entities.
 */
package com.welribex.usersystem.domain;

import com.welribex.framework.annotation.PrimaryKey;
import com.welribex.framework.bean.DomainObject;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A system log entry: one event of a user (login, logout, password change ...).
 */
@Entity(name = "us.log")
@Table(name = "us_log")
@org.hibernate.annotations.Entity(dynamicInsert = true, dynamicUpdate = true)
public class Log implements DomainObject {
	private static final long serialVersionUID = 7783025916401226318L;

	public enum Level {
		Info, Warning
	}

	@PrimaryKey
	private String id;
	private String userId;
	private String userName;
	/**
	 * New entries default to Info, and the level is stored as its constant name, Info or Warning.
	 */
	private Level level = Level.Info;
	private String event;
	private String source;
	private String description;
	/**
	 * Stored as a full timestamp with date and time. Nothing in this class fills it, so whoever
	 * writes the entry must set it.
	 */
	private Date time;
	/**
	 * Free text of up to 100 characters.
	 */
	private String address;
	private String domainId;

	@Id
	@Column(length = 36)
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	@Column(length = 36)
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	@Column(length = 100)
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	@Enumerated(EnumType.STRING)
	public Level getLevel() {
		return level;
	}
	public void setLevel(Level level) {
		this.level = level;
	}
	@Column(length = 100)
	public String getEvent() {
		return event;
	}
	public void setEvent(String event) {
		this.event = event;
	}
	@Column(length = 100)
	public String getSource() {
		return source;
	}
	public void setSource(String source) {
		this.source = source;
	}
	/**
	 * Description allows up to 1000 characters, the widest column of this entity.
	 */
	@Column(length = 1000)
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	@Temporal(TemporalType.TIMESTAMP)
	public Date getTime() {
		return time;
	}
	public void setTime(Date time) {
		this.time = time;
	}
	@Column(length = 100)
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	@Column(length = 36)
	public String getDomainId() {
		return domainId;
	}
	public void setDomainId(String domainId) {
		this.domainId = domainId;
	}
}
