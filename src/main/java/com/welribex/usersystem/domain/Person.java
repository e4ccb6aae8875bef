/*
 * JPA entity for a person's identity data, mapped to table us_person, with inserts that include
 * only non-null columns and updates that include only changed ones. The mapping annotations sit on
 * the getters, so the provider reads and writes state through these accessors. A shared SYSTEM
 * instance presents a fixed, read-only person: its getters return constants and its setters throw.
 */
package com.welribex.usersystem.domain;

import com.welribex.framework.annotation.PrimaryKey;
import com.welribex.framework.bean.DomainObject;
import com.welribex.framework.exception.NotSupportedException;
import com.welribex.usersystem.enums.Gender;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 个人信息数据
 *
 */
@Entity(name="us.person")
@Table(name = "us_person")
@org.hibernate.annotations.Entity(dynamicInsert = true, dynamicUpdate = true)
public class Person implements DomainObject {
	private static final long serialVersionUID = -5091876472523561196L;
	@PrimaryKey
	private String id;
	/**
	 * A new person belongs to the global domain and has gender Unknow until either is set
	 * otherwise.
	 */
	private String domainId = Domain.GLOBAL_DOMAIN.getId();
	
	private String firstName;
	private String lastName;
	private Gender gender = Gender.Unknow;
	private String idNumber;
	private String nationality;
	private String finalId;

	@Column(length = 36)
	public String getFinalId() {
		return finalId;
	}
	public void setFinalId(String finalId) {
		this.finalId = finalId;
	}
	@Column(length = 50)
	public String getIdNumber() {
		return idNumber;
	}
	public void setIdNumber(String idNumber) {
		this.idNumber = idNumber;
	}
	@Column(length = 50)
	public String getFirstName() {
		return firstName;
	}
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	@Column(length = 50)
	public String getLastName() {
		return lastName;
	}
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	
	@Id
	@Column(length = 36)
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	@Column(length = 50)
	public String getNationality() {
		return nationality;
	}
	public void setNationality(String nationality) {
		this.nationality = nationality;
	}
	@Column(length = 36)
	public String getDomainId() {
		return domainId;
	}
	public void setDomainId(String domainId) {
		this.domainId = domainId;
	}
	
	@Enumerated(EnumType.STRING)
	public Gender getGender() {
		return gender;
	}
	public void setGender(Gender gender) {
		this.gender = gender;
	}

	/**
	 * SYSTEM is a single shared instance whose identity comes from overridden getters rather than
	 * from its inherited fields.
	 */
	public static Person SYSTEM = new SystemPerson();
	/**
	 * Every overridden setter throws NotSupportedException, so callers cannot change the system
	 * person's id, names, domain, gender, ID number or nationality. getFinalId and setFinalId are
	 * not overridden and act on the inherited field.
	 */
	private static class SystemPerson extends Person {
		private static final long serialVersionUID = 8550053195477003033L;
		public static final String PERSON_ID = "5a2840e5444f49d59c828e31a636ef1f";
		public static final String NAME = "SYSTEM";
		@Override
		public String getDomainId() {
			return Domain.GLOBAL_DOMAIN.getId();
		}
		@Override
		public String getFirstName() {
			// The first and last name both read SYSTEM; the last name gets it through NAME.
			return "SYSTEM";
		}
		@Override
		public Gender getGender() {
			return Gender.Unknow;
		}
		@Override
		public String getIdNumber() {
			return null;
		}
		@Override
		public String getLastName() {
			return NAME;
		}
		@Override
		public String getNationality() {
			return null;
		}
		/**
		 * The id is always PERSON_ID, whatever the inherited id field holds.
		 */
		@Override
		public String getId() {
			return PERSON_ID;
		}
		@Override
		public void setDomainId(String domainId) {
			throw new NotSupportedException("should not been invoke!");
		}
		@Override
		public void setFirstName(String firstName) {
			throw new NotSupportedException("should not been invoke!");
		}
		@Override
		public void setGender(Gender gender) {
			throw new NotSupportedException("should not been invoke!");
		}
		@Override
		public void setIdNumber(String idNumber) {
			throw new NotSupportedException("should not been invoke!");
		}
		@Override
		public void setLastName(String lastName) {
			throw new NotSupportedException("should not been invoke!");
		}
		@Override
		public void setNationality(String nationality) {
			throw new NotSupportedException("should not been invoke!");
		}
		@Override
		public void setId(String id) {
			throw new NotSupportedException("should not been invoke!");
		}
	}
}
