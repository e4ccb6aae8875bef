/*
 * Exposes access-control entries over REST, each pairing a subject string with a resource string
 * plus an integer permission, a priority and a description, and delegates all storage to
 * AclManager. Single-entry actions load the entry by id first and answer with a ServiceResult
 * whose code is 1 on success, -1 when no entry has that id, and -2 when a required value is
 * missing or the subject/resource pair already exists. The grid query copies each stored entry
 * into an AclInfo row and uses ProtocolRegistry to turn the raw subject and resource strings into
 * readable names.
 */
package com.welribex.usersystem.service.rest;

import com.welribex.framework.dao.util.PaginationSupport;
import com.welribex.framework.dao.util.Range;
import com.welribex.framework.dao.util.Sorter;
import com.welribex.framework.protocol.ProtocolRegistry;
import com.welribex.framework.rest.ActionMethod;
import com.welribex.framework.rest.BaseDomainObjectServiceSupport;
import com.welribex.framework.rest.RequestParameters;
import com.welribex.framework.rest.RestService;
import com.welribex.framework.rest.bind.annotation.ParameterObject;
import com.welribex.framework.rest.bind.annotation.ParameterVariable;
import com.welribex.framework.rest.bind.annotation.ResourceVariable;
import com.welribex.framework.security.acl.IntegerPermission;
import com.welribex.framework.service.ServiceResult;
import com.welribex.framework.util.BeanUpdater;
import com.welribex.framework.util.BeanUtils;
import com.welribex.framework.util.DomainObjectUtils;
import com.welribex.usersystem.condition.AclCondition;
import com.welribex.usersystem.domain.Acl;
import com.welribex.usersystem.manager.AclManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;

@RestService
public class AclService extends BaseDomainObjectServiceSupport<Acl> {

	
	
	@Autowired
	AclManager aclManager;

	
	@Autowired
	ProtocolRegistry protocolRegistry;
	
	
	@ActionMethod(response = "json")
	public Object retrieve(@ResourceVariable String id) {
		return aclManager.getAcl(id);
	}

	/**
	 * Describes AclInfo rather than Acl, because AclInfo is the row shape the grid query returns,
	 * including the two display columns.
	 */
	public Object meta() {
		return BeanUtils.getMeta(AclInfo.class);
	}
	

	@ActionMethod(response = "json")
	public Object updateRow(@ResourceVariable String id, @ParameterObject JSONObject updateObj) {
		Acl entity = aclManager.getAcl(id);
		if (entity == null) {
			return new ServiceResult(-1);
		}
		// Only the properties present in the JSON object are expected to change; the loaded entity
		// is then written back as a whole.
		BeanUpdater.updateObject(entity, updateObj);
		aclManager.updateAcl(entity);
		return new ServiceResult(1, entity);
	}

	/**
	 * The stored permission and p are both wrapped as IntegerPermission and combined with union;
	 * powerValue turns the result back into the int that Acl stores. A null p is rejected with -2
	 * before any lookup, so an unknown id with no p still reports -2 rather than -1.
	 */
	@ActionMethod(response = "json")
	public Object addPermission(@ResourceVariable String id, @ParameterVariable("p") Integer p) {
		if (p == null) {
			return new ServiceResult(-2, "permission value is required");
		}
		Acl acl = aclManager.getAcl(id);
		if (acl == null) {
			return new ServiceResult(-1);
		}
		acl.setPermission(new IntegerPermission(acl.getPermission()).union(new IntegerPermission(p)).powerValue());
		aclManager.updateAcl(acl);
		return new ServiceResult(1, acl);
	}

	/**
	 * Works like addPermission, but uses except, so the permissions in p are removed from the
	 * stored value and the others are kept.
	 */
	@ActionMethod(response = "json")
	public Object deletePermission(@ResourceVariable String id, @ParameterVariable("p") Integer p) {
		if (p == null) {
			return new ServiceResult(-2, "permission value is required");
		}
		Acl acl = aclManager.getAcl(id);
		if (acl == null) {
			return new ServiceResult(-1);
		}
		acl.setPermission(new IntegerPermission(acl.getPermission()).except(new IntegerPermission(p)).powerValue());
		aclManager.updateAcl(acl);
		return new ServiceResult(1, acl);
	}

	@ActionMethod(response = "json")
	public Object delete(@ResourceVariable String id) {
		Acl entity = aclManager.getAcl(id);
		if (entity == null) {
			return new ServiceResult(-1);
		}
		aclManager.deleteAcl(entity);
		return new ServiceResult(1);
	}

	@ActionMethod(response = "json")
	public Object deleteByIds(RequestParameters reqParams) {
		@SuppressWarnings("unchecked")
		List<String> ids = reqParams.getParameter("ids", List.class);
//not safe delete, if exception throws
		for (String id : ids) {
			Acl entity = aclManager.getAcl(id);
			if (entity == null) {
				return new ServiceResult(-1);
			}
			aclManager.deleteAcl(entity);
		}
		return new ServiceResult(1);
	}

	/**
	 * Rejects a duplicate by loading every entry for the new entry's resource and comparing
	 * subjects with StringUtils.equals, which treats two null subjects as equal. The reply carries
	 * an AclInfo whose display names are left null, because only query resolves them.
	 */
	@ActionMethod(request = "pojo", response = "json")
	public Object addByResource(@ParameterObject Acl entity) {
		List<Acl> acls = aclManager.getAclsByResource(entity.getResource());
		
		for(Acl acl:acls){
			if(StringUtils.equals(acl.getSubject(), entity.getSubject())){
				return new ServiceResult(-2, "添加重复，此权限已经存在！");
			}
		}
		aclManager.createAcl(entity);
		AclInfo aclInfo = new AclInfo(entity);
		return new ServiceResult(1, aclInfo);
	}
	
	/**
	 * Mirror of addByResource: loads the entries for the subject and looks for one that already
	 * has the same resource.
	 */
	@ActionMethod(request = "pojo", response = "json")
	public Object addBySubject(@ParameterObject Acl entity) {
		List<Acl> acls = aclManager.getAclsBySubject(entity.getSubject());
		
		for(Acl acl:acls){
			if(StringUtils.equals(acl.getResource(), entity.getResource())){
				return new ServiceResult(-2, "添加重复，此权限已经存在！");
			}
		}
		aclManager.createAcl(entity);
		AclInfo aclInfo = new AclInfo(entity);
		return new ServiceResult(1, aclInfo);
	}
	
	
	/**
	 * Unlike the add actions, this does no duplicate check and returns no entity.
	 */
	@ActionMethod(request = "json", response = "json")
	public Object create(@ParameterObject JSONObject json) throws JSONException {
		Acl acl = new Acl();
		BeanUpdater.updateObject(acl, json);
		aclManager.createAcl(acl);
		return new ServiceResult(1);
	}
	
	/**
	 * Each filter is applied only when its parameter is non-blank, so a request with neither
	 * parameter pages through every entry, ordered by id ascending.
	 */
	@ActionMethod(response = "ext-grid")
	public PaginationSupport<AclInfo> query(RequestParameters requestParameters, Range range) {
		AclCondition condition = new AclCondition();
		String resource = requestParameters.getParameter("resource");
		if (StringUtils.isNotBlank(resource)) {
			condition.setResource(resource);
		}
		String subject = requestParameters.getParameter("subject", String.class);
		if(StringUtils.isNotBlank(subject)){
			condition.setSubject(subject);
		}
		PaginationSupport<Acl> aclps = aclManager.search(condition, range,
				new Sorter().asc("id"));

		List<AclInfo> list = new ArrayList<>();
		for (Acl acl : aclps.getItems()) {
			AclInfo info = new AclInfo();
			info.setId(acl.getId());
			info.setResource(acl.getResource());
			info.setSubject(acl.getSubject());
			info.setPermission(acl.getPermission());
			info.setPriority(acl.getPriority());
			info.setDescription(acl.getDescription());
			
			// The display value falls back to the raw subject string when the registry resolves it
			// to no object. For example, a subject that the registry cannot resolve appears
			// unchanged in both columns.
			String subjectDisplay = acl.getSubject();
			Object subjectObj = protocolRegistry.getObject(subjectDisplay);
			if(subjectObj!=null){
				subjectDisplay = DomainObjectUtils.getObjectName(subjectObj);
			}
			info.setSubjectDisplay(subjectDisplay);
			
			String resourceDisplay = acl.getResource();
			Object resourceObj = protocolRegistry.getObject(resourceDisplay);
			if(resourceObj!=null){
				resourceDisplay = DomainObjectUtils.getObjectName(resourceObj);
			}
			info.setResourceDisplay(resourceDisplay);
			
			
			list.add(info);
		}
		  // Builds a new page from the converted rows but keeps the manager's total count, offset,
		  // page size and index, so the grid's paging matches the query that was run.
		  return new PaginationSupport<>(list, aclps.getTotalCount(),
				aclps.getOffset(), aclps.getPageSize(), aclps.getIndex());
	}
	
	
	/**
	 * Flattened view of an Acl used for grid rows and add replies; subjectDisplay and
	 * resourceDisplay have no Acl counterpart and are set only by query.
	 */
	public static class AclInfo{
		String id;
		
		String subject;
		
		String subjectDisplay;
		
		String resource;
		
		String resourceDisplay;
		
		String description;
		
		int priority;

		int permission;
		
		public AclInfo() {
		}
		public AclInfo(Acl acl){
			this.id = acl.getId();
			this.subject = acl.getSubject();
			this.resource = acl.getResource();
			this.description = acl.getDescription();
			this.permission = acl.getPermission();
			this.priority = acl.getPriority();
		}
		
		public int getPriority() {
			return priority;
		}
		public void setPriority(int priority) {
			this.priority = priority;
		}
		public String getId() {
			return id;
		}
		public void setId(String id) {
			this.id = id;
		}
		public String getSubject() {
			return subject;
		}
		public void setSubject(String subject) {
			this.subject = subject;
		}
		public String getSubjectDisplay() {
			return subjectDisplay;
		}
		public void setSubjectDisplay(String subjectDisplay) {
			this.subjectDisplay = subjectDisplay;
		}
		public String getResource() {
			return resource;
		}
		public void setResource(String resource) {
			this.resource = resource;
		}
		public String getResourceDisplay() {
			return resourceDisplay;
		}
		public void setResourceDisplay(String resourceDisplay) {
			this.resourceDisplay = resourceDisplay;
		}
		public String getDescription() {
			return description;
		}
		public void setDescription(String description) {
			this.description = description;
		}
		public int getPermission() {
			return permission;
		}
		public void setPermission(int permission) {
			this.permission = permission;
		}
	}

}
