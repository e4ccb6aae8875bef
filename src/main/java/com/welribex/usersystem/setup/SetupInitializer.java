/*
 * Seeds the user system with its built-in records: a system Admin role, a system Everyone role, an
 * Administrator user holding the Admin role, and an ACL letting the Admin role execute the
 * password-reset resource. Each record is looked up by a fixed key first and created only when
 * absent, so running again leaves existing data as it is. initialize must run the role step before
 * the ACL step, because the ACL step reads the Admin role back to derive its subject URI. The
 * password encoder is injected by bean name and may be either of Spring Security's two encoder
 * types.
 */
package com.welribex.usersystem.setup;

import com.welribex.framework.protocol.ProtocolRegistry;
import com.welribex.framework.security.acl.permission.ExecutePermission;
import com.welribex.framework.setup.Initializer;
import com.welribex.usersystem.Constants;
import com.welribex.usersystem.domain.Acl;
import com.welribex.usersystem.domain.Role;
import com.welribex.usersystem.domain.User;
import com.welribex.usersystem.manager.AclManager;
import com.welribex.usersystem.manager.UserSystemManager;

import java.util.Date;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.authentication.encoding.PasswordEncoder;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class SetupInitializer extends Initializer {
    @Autowired
    private UserSystemManager userSystemManager;
    @Autowired
    private AclManager aclManager;

    /**
     * Held as the salted encoder interface; setPasswordEncoder adapts the crypto-module type to
     * it, so the rest of the class uses one API.
     */
    private PasswordEncoder passwordEncoder;

    /**
     * Plain-text initial password from configuration, encoded only when the Administrator user is
     * first created.
     */
    @Value("${us.administrator.password}")
    private String administratorPassword;
    
    @Resource( name="us.passwordEncoder" )
    public void setPasswordEncoder( Object injectedPasswordEncoder ) {
    	if ( injectedPasswordEncoder instanceof PasswordEncoder ) {
    		this.passwordEncoder = (PasswordEncoder) injectedPasswordEncoder;
    	} else if ( injectedPasswordEncoder instanceof org.springframework.security.crypto.password.PasswordEncoder ) {
    		
    		// The crypto-module encoder salts internally, so the adapter below forwards calls
    		// without a salt and rejects any salt it is given.
    		final org.springframework.security.crypto.password.PasswordEncoder delegate = 
    				(org.springframework.security.crypto.password.PasswordEncoder)injectedPasswordEncoder;
    		
    		this.passwordEncoder = new PasswordEncoder() {
				@Override
				public String encodePassword(String rawPass, Object salt) {
					checkSalt(salt);
					return delegate.encode( rawPass );
				}
				
				@Override
				public boolean isPasswordValid(String encPass, String rawPass, Object salt) {
					checkSalt(salt);
					// The delegate takes the raw password first and the encoded one second, the
					// reverse of this method's parameter order.
					return delegate.matches(rawPass, encPass);
				}
				
				private void checkSalt(Object salt) {
					// Assert.isNull throws IllegalArgumentException for a non-null salt, so
					// callers must pass null, as the Administrator setup below does.
					Assert.isNull( salt, "Salt value must be null when used with crypto module PasswordEncoder");
				}
			};
    	}
    }
    @Autowired
    private ProtocolRegistry protocolRegistry;

    private void checkAndInitializeSystemGroupAndRole() {
    	
    	// Looking up the fixed id before creating keeps this step idempotent: on a later run the
    	// stored role is loaded and reused.
    	Role roleAdmin = userSystemManager.getRole( "8b674539e0994d22b9353ee93e9f54fd" );
    	if (roleAdmin == null) {

    		roleAdmin = new Role();
    		roleAdmin.setType(Role.Type.System);
    		roleAdmin.setId("8b674539e0994d22b9353ee93e9f54fd");
    		roleAdmin.setName("Admin");
    		roleAdmin.setDescription( "默认超级管理员角色，对系统有不受限制的完全控制权" );

    		userSystemManager.createRole(roleAdmin);
    	    
    	}
    	
    	Role roleEveryone = userSystemManager.getRole( "62356cd5f9a742b5a7669e4dbeb24667" );
    	if (roleEveryone == null) {

    		roleEveryone = new Role();
    		roleEveryone.setType(Role.Type.System);
    		roleEveryone.setId("62356cd5f9a742b5a7669e4dbeb24667");
    		roleEveryone.setName("Everyone");
    		roleEveryone.setDescription( "任何用户都自动拥有该角色" );

    		userSystemManager.createRole(roleEveryone);
    	    
    	}
    	

    	// The Administrator user is created only once; an existing one keeps its stored password
    	// even if the configured one changes.
    	User user = userSystemManager.getUser(Constants.ADMINISTRATOR_USERID);
    	if (user == null) {

    		user = new User();
    		user.setId(Constants.ADMINISTRATOR_USERID);
    		user.setUserName("Administrator");
    		
    		// Passing a null salt satisfies the crypto adapter's salt check.
    		user.setPassword(passwordEncoder.encodePassword(administratorPassword, null));
    		user.setNickName("超级管理员用户");
    		user.setDescription( "默认超级管理员用户，拥有Admin角色，对系统有不受限制的完全控制权" );
    		user.setRegDate(new Date());
    		
    		user.setDisabled(false);
    		user.setLocked(false);
    		
    		// 设置管理员默认邮箱
    		user.setEmail("master@company.example" );
    		
    		// 联系人id
    		user.setPersonId(Constants.ADMINISTRATOR_PERSONID);

    		// roleAdmin is non-null here, because the code above either loaded or created it.
    		user.addRole(roleAdmin);
    		
    		// 同时注册UserId为默认用户名
    		user.addAccount("Administrator".toLowerCase());
    		// Persists the user together with the Admin role and the lower-cased account name
    		// added just above.
    		userSystemManager.createUser(user, false);

    	}

    }

    public void initialize() {
    	checkAndInitializeSystemGroupAndRole();
    	checkAndInitializeResetPasswordAcl();
    }
    
    private void checkAndInitializeResetPasswordAcl() {
    	
    	Role adminRole = userSystemManager.getRole("8b674539e0994d22b9353ee93e9f54fd");
    	// The ACL subject is the role's registry URI, not its raw id, and the same pair is used
    	// both to look up and to create the ACL.
    	String roleUri = protocolRegistry.getURI(adminRole);
    	
    	String resourceUri = protocolRegistry.getURI("reset-user-password");
    	// Looking up by the subject and resource pair means the grant is created at most once
    	// across runs.
    	Acl acl = aclManager.getAcl(roleUri, resourceUri);
    	
    	if ( acl == null ) {
    		
    		acl = new Acl();
    		acl.setSubject(roleUri);
    		acl.setResource( resourceUri );
    		// Grants execute permission only, stored as that permission's power value.
    		acl.setPermission(ExecutePermission.INSTANCE.powerValue());
    		acl.setDescription( "重置用户密码的授权!" );
    		
    		aclManager.createAcl(acl);
    		    		
    	}

    }
}
