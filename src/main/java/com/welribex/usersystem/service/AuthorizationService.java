/*
 * JSON-RPC service named AuthorizationService that manages ACL entries through AclManager and
 * checks the current user's access through UserAclPolicy. Each management method catches any
 * exception and returns a ServiceResult instead: code 1 on success, -9 when a looked-up ACL is
 * missing and -1 on failure. Callers must therefore read the code rather than expect an exception.
 */
package com.welribex.usersystem.service;

import com.welribex.framework.service.ServiceResult;
import com.welribex.framework.service.jsonrpc.JSONRpcService;
import com.welribex.framework.util.DomainObjectUtils;
import com.welribex.usersystem.domain.Acl;
import com.welribex.usersystem.manager.AclManager;
import com.welribex.usersystem.security.UserAclPolicy;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * AuthorizationService. 
 */
@JSONRpcService(name="AuthorizationService")
public class AuthorizationService {

	@Autowired
	private AclManager aclManager;
	@Autowired
	private UserAclPolicy userAclPolicy;

	/**
	 * getAcl By Id
	 */
	public ServiceResult getAcl(String id){
		try {
			// Looks up by id; the other overload looks up by subject and resource URI pair. Both
			// return the Acl itself as the result.
			Acl obj = aclManager.getAcl(id);
			if(obj!=null){
				return new ServiceResult(1, "get acl succ.", obj);
			}else{
				return new ServiceResult(-9, "not found acl.");
			}
		} catch (Exception e) {
			return new ServiceResult(-1, "get acl failed.");
		}
	}

	/**
	 * getAcl By uri pair
	 */
	public ServiceResult getAcl(String subjectUri, String resourceUri){
		try {
			Acl obj = aclManager.getAcl(subjectUri, resourceUri);
			if(obj!=null){
				return new ServiceResult(1, "get acl succ.", obj);
			}else{
				return new ServiceResult(-9, "not found acl.");
			}
		} catch (Exception e) {
			return new ServiceResult(-1, "get acl failed.");
		}
	}

	/**
	 * remove an acl policy
	 */
	public ServiceResult removeAcl(String subjectUri, String resourceUri){
		try {
			// Success is reported whenever removeAclByUri returns without throwing, whatever it
			// actually removed.
			aclManager.removeAclByUri(subjectUri, resourceUri);
			return new ServiceResult(1, "remove acl succ.");
		} catch (Exception e) {
			return new ServiceResult(-1, "remove acl failed.");
		}
	}


	/**
	 * add an acl policy
	 */
	public ServiceResult addAcl(String subjectUri, String resourceUri,int permission){
		try {
			// Saves with a fixed fourth argument that callers cannot set.
			aclManager.saveAclByUri(subjectUri, resourceUri, permission, "无");
			return new ServiceResult(1, "save acl succ.");
		} catch (Exception e) {
			return new ServiceResult(-1, "save acl failed.");
		}
	}

	/**
	 * create Acl by AclInfo
	 */
	public ServiceResult createAcl(Acl object){
		try {
			aclManager.createAcl(object);
			return new ServiceResult(1, "create acl succ.");
		} catch (Exception e) {
			return new ServiceResult(-1, "create acl failed.");
		}
	}

	/**
	 * update Acl by AclInfo
	 */
	public ServiceResult updateAcl(Map map){
		try {
			// The map must hold the id under "id" as a String; any other type fails the cast and
			// ends as code -1.
			Acl obj = aclManager.getAcl((String)map.get("id"));
			if(obj==null){
				return new ServiceResult(-9, "acl not found.");
			}
			// The subject and resource entries are removed so that an update can change other
			// fields but never point the ACL elsewhere; this also changes the caller's map.
			map.remove("subjectUri");
			map.remove("subjectName");
			map.remove("resourceUri");
			map.remove("resourceName");

			// The remaining map entries are copied onto the loaded Acl before it is saved.
			DomainObjectUtils.updateDomainObjectByMap(obj, map);
			aclManager.updateAcl(obj);
			return new ServiceResult(1, "update acl succ.");
		} catch (Exception e) {
			return new ServiceResult(-1, "update acl failed.");
		}
	}

	/**
	 * delete an acl policy by acl id
	 */
	public ServiceResult deleteAcl(String id){
		try {
			aclManager.deleteAcl(id);
			return new ServiceResult(1, "delete acl succ."); 
		} catch (Exception e) {
			return new ServiceResult(-1, "delete acl failed.");
		}
	}

	/**
	 * check Resource Permission
	 */
	public boolean checkResourcePermission(String resourceUri){
		// Returns the policy's answer directly, with no ServiceResult wrapper and no exception
		// handling.
		return userAclPolicy.checkCurrentUserPermission(resourceUri);
	}


}
