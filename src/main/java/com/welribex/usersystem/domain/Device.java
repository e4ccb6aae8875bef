/*
 * Maps a person's device to us_device, and keeps its free-form attributes in a separate name/value
 * table, us_device_attribute, keyed by device_id. The attribute map is loaded eagerly with the
 * device. For a batch of devices, Hibernate fetches all their maps with one subselect rather than
 * one query per device. setAttribute writes into whatever map is current, so it acts on the map a
 * later or earlier setAttributes call installed.
 */
package com.welribex.usersystem.domain;

import com.welribex.framework.annotation.PrimaryKey;
import com.welribex.framework.bean.DomainObject;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.MapKeyColumn;
import javax.persistence.Table;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * A sign-in device: a person's device, bound for push messages.
 */
@Entity(name = "us.device")
@Table(name = "us_device")
@org.hibernate.annotations.Entity(dynamicInsert = true, dynamicUpdate = true)
public class Device implements DomainObject {
	private static final long serialVersionUID = -3570861297409164237L;

	/**
	 * Stored by constant name (Android or iOS), so renaming a constant no longer matches rows
	 * already saved.
	 */
	public enum Platform {
		Android, iOS
	}

	@PrimaryKey
	private String id;
	private String personId;
	private String name;
	private String uuid;
	private Platform platform;
	private String model;
	/**
	 * Starts as an empty map so setAttribute works on a new device. If setAttributes replaces it
	 * with null, setAttribute then throws NullPointerException.
	 */
	private Map<String, String> attributes = new HashMap<String, String>();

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
	@Column(length = 100)
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	@Column(length = 100)
	public String getUuid() {
		return uuid;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	@Enumerated(EnumType.STRING)
	public Platform getPlatform() {
		return platform;
	}
	public void setPlatform(Platform platform) {
		this.platform = platform;
	}
	@Column(length = 100)
	public String getModel() {
		return model;
	}
	public void setModel(String model) {
		this.model = model;
	}
	@ElementCollection(fetch = FetchType.EAGER)
	@CollectionTable(name = "us_device_attribute", joinColumns = @JoinColumn(name = "device_id"))
	@MapKeyColumn(name = "attr_name", length = 100)
	@Column(name = "attr_value", length = 500)
	@Fetch(FetchMode.SUBSELECT)
	public Map<String, String> getAttributes() {
		return attributes;
	}
	public void setAttributes(Map<String, String> attributes) {
		this.attributes = attributes;
	}
	public void setAttribute(String name, String value) {
		attributes.put(name, value);
	}
}
