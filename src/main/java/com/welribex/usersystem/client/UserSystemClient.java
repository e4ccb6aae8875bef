/*
 * A thin JSON-RPC client for the user management service. Each method sends its arguments in order
 * as a positional array to one named remote method, casts the reply to ServiceResult and returns
 * its code. The RPC client is either injected or built in init from the service URL.
 */
package com.welribex.usersystem.client;

import com.welribex.framework.service.ServiceResult;
import com.welribex.jsonrpc.client.JSONRpcClient;
import com.welribex.usersystem.domain.User;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public class UserSystemClient {

	@Value("${us.serviceURL}")
	private String serviceUrl = "http://localhost/service/jsonrpc";

	@Autowired
	private JSONRpcClient jsonRpcClient;

	public int registerUser(String userId, String personId, String userName, String email, String password) {
		ServiceResult rs = (ServiceResult) jsonRpcClient.callMethod("UserManagementService.registerUser", new Object[] { userId, personId, userName, email, password });
		// A reply that is not a ServiceResult throws ClassCastException here.
		return rs.getCode();
	}

	public int createAccount(String loginId, String userId, String password) {
		// Only the login id and password are set on the account, and the user id travels as a
		// separate argument.
		User.Account account = new User.Account();
		account.setLoginId(loginId);
		account.setPassword(password);
		ServiceResult rs = (ServiceResult) jsonRpcClient.callMethod("UserManagementService.createAccount", new Object[] { userId, account });
		return rs.getCode();
	}

	public int changeUserPassword(String userId, String password) {
		ServiceResult rs = (ServiceResult) jsonRpcClient.callMethod("UserManagementService.changePassword", new Object[] { userId, password });
		return rs.getCode();
	}

	public int changeUserLockState(String userId, boolean locked) {
		ServiceResult rs = (ServiceResult) jsonRpcClient.callMethod("UserManagementService.lockUser", new Object[] { userId, locked });
		return rs.getCode();
	}

	public int changeUserDisabledState(String userId, boolean disabled) {
		ServiceResult rs = (ServiceResult) jsonRpcClient.callMethod("UserManagementService.disableUser", new Object[] { userId, disabled });
		return rs.getCode();
	}

	public int changeAccountPassword(String loginId, String password) {
		ServiceResult rs = (ServiceResult) jsonRpcClient.callMethod("UserManagementService.changeAccountPassword", new Object[] { loginId, password });
		return rs.getCode();
	}

	public UserSystemClient(String serviceUrl) {
		this.serviceUrl = serviceUrl;
	}

	@PostConstruct
	public void init() {
		// A client built here uses serviceUrl as it stands now, after any injection.
		if (jsonRpcClient == null) {
			jsonRpcClient = new JSONRpcClient(serviceUrl, null, null);
		}
	}
}
