/*
 * A plain serializable bean with no persistence mapping, holding one session's entry in the online
 * list. Each field is only set and read through its getter and setter, with no checks or derived
 * values.
 */
package com.welribex.usersystem.domain;

import java.io.Serializable;
import java.util.Date;

/**
 * An online user: one HTTP session in the online list. Kept in the global cache only, never stored.
 */
public class Online implements Serializable {
	private static final long serialVersionUID = -1203368451723006524L;
	/**
	 * Key of the entry: there is one Online per session, so a user signed in from two browsers has
	 * two entries sharing the same userId.
	 */
	private String sessionId;
	private String userId;
	private String personId;
	private String userName;
	private String nickName;
	/**
	 * "FULL PINYIN,ACRONYM" of the nick name, for keyword search.
	 */
	private String pinyin;
	private String ip;
	private String agent;
	private Date createTime;
	/**
	 * False until set, so a freshly built entry counts as not signed in.
	 */
	private boolean signIn;

	public String getSessionId() {
		return sessionId;
	}
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getPersonId() {
		return personId;
	}
	public void setPersonId(String personId) {
		this.personId = personId;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getNickName() {
		return nickName;
	}
	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
	public String getPinyin() {
		return pinyin;
	}
	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}
	public String getIp() {
		return ip;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
	public String getAgent() {
		return agent;
	}
	public void setAgent(String agent) {
		this.agent = agent;
	}
	public Date getCreateTime() {
		return createTime;
	}
	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
	public boolean isSignIn() {
		return signIn;
	}
	public void setSignIn(boolean signIn) {
		this.signIn = signIn;
	}
}
