/*
 * Service for access-control entries keyed by a subject URI and a resource URI, each entry holding
 * a permission number and a description. The Object-taking overloads convert subject and resource
 * through ProtocolRegistry.getURI and delegate to the string versions, which query aclDao by
 * condition or by property. The class default is a read-only transaction, and every method that
 * writes carries its own @Transactional to get a writable one. saveAclByUri is an upsert: it looks
 * up the pair, then either creates or updates an entry.
 */
package com.welribex.usersystem.manager;

import com.welribex.framework.annotation.DomainEngine;
import com.welribex.framework.dao.DomainObjectDao;
import com.welribex.framework.dao.util.PaginationSupport;
import com.welribex.framework.dao.util.Range;
import com.welribex.framework.dao.util.Sorter;
import com.welribex.framework.events.EventMethod;
import com.welribex.framework.protocol.ProtocolRegistry;
import com.welribex.framework.util.UUID;
import com.welribex.usersystem.condition.AclCondition;
import com.welribex.usersystem.domain.Acl;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

@DomainEngine(types = Acl.class)
@Transactional(readOnly = true)
public class AclManager {
	@Resource(name = "us.aclDao") private DomainObjectDao<Acl> aclDao;
	@Autowired private ProtocolRegistry protocolRegistry;
	
	@EventMethod
	@DomainEngine.C
	@Transactional
	public String createAcl(Acl object) {
		// Only a null id is replaced with a generated UUID; a caller-supplied id, even an empty
		// one, is kept and returned.
		if (object.getId() == null) {
			object.setId(UUID.generateUUID());
		}
		aclDao.createObject(object);
		return object.getId();
	}

	@EventMethod
	@DomainEngine.U(type=Acl.class)
	@Transactional
	public void updateAcl(Acl object) {
		aclDao.updateObject(object);
	}

	@EventMethod
	@DomainEngine.D(type=Acl.class)
	@Transactional
	public void deleteAcl(Acl object) {
		// A null argument is ignored, which lets deleteAcl(String) pass its lookup result straight
		// through without a check of its own.
		if (object != null)
			aclDao.deleteObject(object);
	}

	@EventMethod("deleteacl")
	@Transactional
	public void deleteAcl(String id) {
		deleteAcl(getAcl(id));
	}

	@DomainEngine.R(type=Acl.class)
	public Acl getAcl(String id) {
		return aclDao.loadObject(id);
	}

	public List<Acl> getAllAcls() {
		return aclDao.findAll();
	}
	
	@EventMethod("deleteallacl")
	@Transactional
	public void deleteAllAcls(){
		aclDao.deleteAll();
	}

	public List<Acl> getAllBySubjectsAndResource(List<String> subjects, String resource) {
		AclCondition condition = new AclCondition();
		condition.setSubjects(subjects);
		condition.setResource(resource);
		return this.list(condition);
	}

	/**
	 * Returns the first match, or null when nothing matches. When several entries share the pair,
	 * which one comes first depends on the DAO's query order.
	 */
	public Acl getAcl(String subject, String resource) {
		AclCondition condition = new AclCondition();
		condition.setSubject(subject);
		condition.setResource(resource);
		List<Acl> list = this.list(condition);
		return list.isEmpty() ? null : list.get(0);
	}

	public Acl getAcl(Object subject, Object resource) {
		return getAcl(protocolRegistry.getURI(subject),protocolRegistry.getURI(resource));
	}

	@Transactional
	public void removeAclByUri(String subject, String resource) {
		// Removes at most one entry, the one getAcl returns, even if more entries share the pair.
		Acl object = getAcl(subject, resource);
		if (object != null)
			deleteAcl(object);
	}

	@Transactional
	public void removeAcl(Object subject, Object resource) {
		removeAclByUri(protocolRegistry.getURI(subject),protocolRegistry.getURI(resource));
	}

	public List<Acl> getAclsByResource(String resource) {
		return aclDao.findByProperty("resource", resource);
	}
	
	public List<Acl> getAclsByResource(Object resource) {
		return getAclsByResource(protocolRegistry.getURI(resource));
	}

	public List<Acl> getAclsBySubject(String subject) {
		return aclDao.findByProperty("subject", subject);
	}
	
	public List<Acl> getAclsBySubject(Object subject) {
		return getAclsBySubject(protocolRegistry.getURI(subject));
	}

	@Transactional
	public void saveAclByUri(String subject, String resource, int permission, String description) {
		// Example: if no entry exists for (s, r), one is created with the given permission and
		// description. An existing entry keeps its id, subject and resource, and only its
		// permission and description are overwritten.
		Acl object = getAcl(subject, resource);
		if (object == null) {
			object = new Acl();
			object.setSubject(subject);
			object.setResource(resource);
			object.setPermission(permission);
			object.setDescription(description);
			createAcl(object);
		} else {
			object.setPermission(permission);
			object.setDescription(description);
			updateAcl(object);
		}
	}

	@Transactional
	public void saveAcl(Object subject, Object resource, int permission, String description) {
		saveAclByUri(protocolRegistry.getURI(subject),protocolRegistry.getURI(resource), permission, description);
	}
	@Transactional
	public void updateAcl(String id,int permission){
		// A null result from getAcl(id) makes this method do nothing.
		Acl object = getAcl(id);
		if(object != null){
			object.setPermission(permission);
			updateAcl(object);
		}
	}
	
	@Transactional
	public void deleteAllAclOfSubject(Object subject) {
		// Entries are deleted one at a time through deleteAcl rather than by a bulk query.
		List<Acl> aclsBySubject = this.getAclsBySubject(subject);
		for (Acl acl : aclsBySubject) {
			deleteAcl(acl);
		}
	}
	
	@Transactional
	public void deleteAllAclOfResource(Object resource) {
		List<Acl> aclsByResource = this.getAclsByResource(resource);
		for (Acl acl : aclsByResource) {
			deleteAcl(acl);
		}
	}

	public PaginationSupport<Acl> search(AclCondition condition, Range range, Sorter sorter) {
		return aclDao.findByCondition(condition, range, sorter);
	}

	public List<Acl> list(AclCondition condition) {
		return aclDao.findAllByCondition(condition);
	}
}
