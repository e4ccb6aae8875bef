/*
 * Resolves the current user. Inside a user session the session's user is returned, unless it is
 * anonymous and a user is bound to this thread. Outside a session the thread-bound user is used,
 * falling back to SystemUser.INSTANCE. The ThreadLocal is static, so all instances share one
 * binding per thread.
 */
package com.welribex.usersystem.security;

import com.welribex.framework.security.ThreadUserFactory;
import com.welribex.framework.security.User;
import com.welribex.framework.util.ThreadLocalFactory;

public class SecurityThreadUserFactory implements ThreadUserFactory {
	private static final ThreadLocal<User> threadLocal = ThreadLocalFactory.createThreadLocal(User.class);

	public void setCurrentUser(User user) {
		threadLocal.set(user);
	}

	public User currentUser() {
        if(UserSessionFactory.isUserSession()) {
            // 匿名会话用户时优先使用线程中绑定的用户
            if(UserSessionFactory.currentUser().isAnonymousUser()) {
                User user = threadLocal.get();
                if(user != null) {
                    return user;
                }
            }
            return UserSessionFactory.currentUser();
        } else {
            User user = threadLocal.get();
            return user == null ? SystemUser.INSTANCE : user;
        }
	}

}
