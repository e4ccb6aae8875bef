/*
 * Writes user activity records through UserSystemManager and reads recent login records back.
 * logEvent fills a Log with the current time and, when the user id resolves to a User, that user's
 * id and name before storing it; the shorter overload logs at Info level.
 */
package com.welribex.usersystem.util;

import com.welribex.framework.dao.util.Sorter;
import com.welribex.usersystem.condition.LogCondition;
import com.welribex.usersystem.domain.Log;
import com.welribex.usersystem.domain.User;
import com.welribex.usersystem.manager.UserSystemManager;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserLogger {
	@Autowired
	private UserSystemManager userSystemManager;
	
	public Log logEvent(Log.Level level, String userId, String event, String address, String source, String description){
		Log log = new Log();		
		User user = userSystemManager.getUser(userId);
		// An unknown user id still produces and stores a log, just without user id or name.
		if(user != null) {
			log.setUserId(user.getId());
			log.setUserName(user.getUserName());
		}
		log.setLevel(level);
		log.setEvent(event);
		log.setSource(source);
		log.setDescription(description);
		log.setTime(new Date());
		log.setAddress(address);
		userSystemManager.createLog(log);
		return log;
	}
	
	public Log logEvent( String userId, String event, String address, String source, String description){
		return logEvent(Log.Level.Info, userId, event, address, source, description);
	}
	
	public List<Log> getLoginEvents(String userId, int size){
		LogCondition condition = new LogCondition();
		condition.setUserId(userId);
		condition.setEvent(UserEvents.LOGIN);	
		// Sorts by time descending so the newest logins come first, passing size on to listLogs.
		return userSystemManager.listLogs(condition, new Sorter().desc("time"), size);
	}
	
}
