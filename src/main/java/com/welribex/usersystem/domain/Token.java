package com.welribex.usersystem.domain;

import com.welribex.framework.annotation.PrimaryKey;
import com.welribex.framework.bean.DomainObject;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.springframework.util.DigestUtils;

/**
 * An authorization token: a one-time grant (activation, finding or resetting a password) held by an owner
 * (a user id or URI).
 */
@Entity(name = "us.token")
@Table(name = "us_token")
@org.hibernate.annotations.Entity(dynamicInsert = true, dynamicUpdate = true)
public class Token implements DomainObject {
	private static final long serialVersionUID = -8265120937430416572L;

	/**
	 * Values of status.
	 */
	public interface Status {
		int Unused = 0;
		int Used = 2;
	}

	@PrimaryKey
	private String id;
	private String sn;
	private String name;
	private String type;
	private String owner;
	private String checkCode;
	private boolean enabled = true;
	private Date startDate;
	private Date expireDate;
	private int status = Status.Unused;

	/**
	 * The check code that binds a token to the given user.
	 */
	public static String createCheckCode(String userId) {
		return DigestUtils.md5DigestAsHex(String.valueOf(userId).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Whether the token can still be used: enabled, not used yet, and now within its start and
	 * expiry dates (a missing date does not limit).
	 */
	@Transient
	public boolean isValid() {
		Date now = new Date();
		return enabled && status != Status.Used && (startDate == null || !now.before(startDate))
				&& (expireDate == null || !now.after(expireDate));
	}

	/**
	 * Same as isValid.
	 */
	@Transient
	public boolean isNonInvalid() {
		return isValid();
	}

	@Id
	@Column(length = 36)
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	@Column(length = 100)
	public String getSn() {
		return sn;
	}
	public void setSn(String sn) {
		this.sn = sn;
	}
	@Column(length = 200)
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	@Column(length = 50)
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	@Column(length = 200)
	public String getOwner() {
		return owner;
	}
	public void setOwner(String owner) {
		this.owner = owner;
	}
	@Column(length = 100)
	public String getCheckCode() {
		return checkCode;
	}
	public void setCheckCode(String checkCode) {
		this.checkCode = checkCode;
	}
	public boolean isEnabled() {
		return enabled;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	@Temporal(TemporalType.TIMESTAMP)
	public Date getStartDate() {
		return startDate;
	}
	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}
	@Temporal(TemporalType.TIMESTAMP)
	public Date getExpireDate() {
		return expireDate;
	}
	public void setExpireDate(Date expireDate) {
		this.expireDate = expireDate;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
}
