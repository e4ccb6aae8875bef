/*
 * Keeps one DomainFilter per current user in a static map keyed by the user id from
 * UserSessionFactory; initFilter creates and registers one, currentFilter looks it up and
 * destroyFilter removes it. Changing the domain id fires a domainchange event to the attached
 * target, if one is set.
 */
package com.welribex.usersystem.util;

import com.welribex.framework.events.EventTarget;
import com.welribex.framework.util.StringUtils;
import com.welribex.usersystem.security.UserSessionFactory;

import java.util.HashMap;
import java.util.Map;

public class DomainFilter {
	private String currentDomainId;
	private EventTarget eventTarget;

	public void setEventTarget(EventTarget eventTarget) {
		this.eventTarget = eventTarget;
	}
	
	public String getCurrentDomainId() {
		return currentDomainId;
	}

	/**
	 * Fires only when StringUtils.compare says the id differs, so setting the same id twice sends
	 * one event; returns true in every case.
	 */
	public boolean setCurrentDomainId(String domainId) {
		if (StringUtils.compare(domainId, currentDomainId) == false) {
			this.currentDomainId = domainId;
			if (this.eventTarget != null){
				this.eventTarget.fireEvent("domainchange",domainId, true);
			}
		}
		return true;
	}
	
	static Map<String, DomainFilter> filterMap = new HashMap<String, DomainFilter>();
	
	public static synchronized DomainFilter currentFilter(){
		try{
			return filterMap.get(UserSessionFactory.currentUser().getUserId());
		}catch(Exception ex){
			return null;
		}
	}
	
	public static synchronized void destroyFilter() {
		try{
			filterMap.remove(UserSessionFactory.currentUser().getUserId());
		}catch(Exception ex){
			
		}
	}
	
	public static synchronized DomainFilter initFilter(){
		DomainFilter filter = currentFilter();
		if(filter == null){
			filter = new DomainFilter();
			try{
				filterMap.put(UserSessionFactory.currentUser().getUserId(), filter);
			}catch(Exception ex){
				return null;
			}
		}
		return filter;
	}
	

}
