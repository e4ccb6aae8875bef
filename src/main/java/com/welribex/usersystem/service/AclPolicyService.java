/*
 * Exposes AclPolicy over JSON-RPC as AclPolicyService. Each boolean or integer answer is wrapped
 * in a ServiceResult with code 1 and the answer as its result.
 */
package com.welribex.usersystem.service;

import com.welribex.framework.service.ServiceResult;
import com.welribex.framework.service.jsonrpc.JSONRpcService;
import com.welribex.usersystem.security.AclPolicy;

import org.springframework.beans.factory.annotation.Autowired;

@JSONRpcService(name="AclPolicyService")
public class AclPolicyService {

	@Autowired
	private AclPolicy aclPolicy;

	public ServiceResult checkAccess(String subject, String resource, int permission){
		// The code is 1 even when access is denied; the boolean in the result carries the
		// decision.
		boolean b = aclPolicy.checkAccess(subject, resource, permission);
		return new ServiceResult(1, "well", b);
	}
	public ServiceResult getPermission(String subject, String resource){
		int p = aclPolicy.getPermission(subject, resource);
		return new ServiceResult(1, "well", p);
	}

}
