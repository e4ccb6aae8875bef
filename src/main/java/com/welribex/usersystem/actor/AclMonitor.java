/*
 * Keeps this node's ACL cache in step with a timestamp kept in the Global store under
 * "us-acl-lastModified". Local ACL create, update and delete events write a new time there, clear
 * cached ACLs and fire "aclchange". A poll every second compares the stored time with the local
 * one; on any difference it clears the whole cache and fires the same event.
 */
package com.welribex.usersystem.actor;

import com.welribex.framework.cluster.Global;
import com.welribex.framework.events.AutoDispatchEventListener;
import com.welribex.framework.events.EventHandler;
import com.welribex.framework.events.EventObject;
import com.welribex.framework.events.EventTarget;
import com.welribex.usersystem.domain.Acl;
import com.welribex.usersystem.security.AclProvider;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@EventHandler(target = "us.eventTarget")
public class AclMonitor extends AutoDispatchEventListener{

	@Autowired
	private AclProvider aclProvider;
	@Autowired
	private Global global;

	/**
	 * Starts at construction time, and until something writes the key the poll returns early, so
	 * nothing is cleared.
	 */
	private long lastModified = System.currentTimeMillis();

	@Resource(name = "us.eventTarget")
	private EventTarget eventTarget;

	public void updateLastModified() {
		// The field is set to the same value that is stored, so the next poll sees no difference
		// and does not clear the cache a second time.
		global.put("us-acl-lastModified", lastModified = System.currentTimeMillis());
	}

	public long getLastModified() {
		return lastModified;
	}

	@Scheduled(fixedDelay = 1000)
	void checkLastModifiedChange() {
		Long globalLastModified = (Long) global.get("us-acl-lastModified");
		if (globalLastModified == null) {
			return;
		}

		// The Long is unboxed against the primitive, so this compares values, not references.
		if (globalLastModified != lastModified) {
			lastModified = globalLastModified;
			this.aclProvider.clearAllCache();
			notifyChange();
		}
	}

	private void notifyChange() {
		this.eventTarget.fireEvent("aclchange", getLastModified());
	}

	@EventHandler(types = { "aftercreateacl", "afterupdateacl" })
	public void onChange(EventObject event) {
		updateLastModified();

		Object[] args = (Object[]) event.getAttribute("arguments");
		// args[0] must be the Acl given to the create or update call. Only that entry is evicted,
		// while deletes clear the whole cache.
		this.aclProvider.clearAclCache((Acl) args[0]);

		notifyChange();
	}

	@EventHandler(types = { "afterdeleteacl", "afterdeleteallacl" })
	public void onDelete(EventObject event) {
		updateLastModified();

		aclProvider.clearAllCache();
		notifyChange();
	}

}
