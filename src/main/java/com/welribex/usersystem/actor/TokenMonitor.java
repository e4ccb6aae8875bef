/*
 * Uses the same timestamp scheme as the ACL monitor, for user tokens, under
 * "us-token-lastModified". Local token create, update and delete events write a new time to
 * Global, and a one-second poll picks up a changed stored time. Both paths fire "tokenchange" and
 * clear every cached token.
 */
package com.welribex.usersystem.actor;

import com.welribex.framework.cluster.Global;
import com.welribex.framework.events.AutoDispatchEventListener;
import com.welribex.framework.events.EventHandler;
import com.welribex.framework.events.EventObject;
import com.welribex.framework.events.EventTarget;
import com.welribex.usersystem.security.UserTokenProvider;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@EventHandler(target = "us.eventTarget")
public class TokenMonitor extends AutoDispatchEventListener {
	
	@Resource(name = "us.userTokenProvider")
	private UserTokenProvider userTokenProvider;
	@Autowired
	private Global global;
	
	private long lastModified = System.currentTimeMillis();

	@Resource(name = "us.eventTarget")
	private EventTarget eventTarget;

	public void updateLastModified() {
		// Assigning the field together with the put keeps the next poll from treating this node's
		// own write as a change.
		global.put("us-token-lastModified", lastModified = System.currentTimeMillis());
	}
	
	public long getLastModified() {
		return lastModified;
	}

	@Scheduled(fixedDelay = 1000)
	void checkLastModifiedChange() {
		Long globalLastModified = (Long) global.get("us-token-lastModified");
		if (globalLastModified == null) {
			return;
		}

		if (globalLastModified != lastModified) {
			lastModified = globalLastModified;
			notifyChange();
		}
	}
	
	private void notifyChange() {
		// Both the event handler and the poll reach this method, so each path clears all cached
		// tokens right after firing the event.
		eventTarget.fireEvent("tokenchange", getLastModified());
		userTokenProvider.clearAll();
	}

	@EventHandler(types = { "aftercreatetoken", "afterupdatetoken", "afterdeletetoken" })
	public void onChange(EventObject event) {
		updateLastModified();
		notifyChange();
	}

}
