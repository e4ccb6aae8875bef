/*
 * Serves log searches as REST actions: query builds a LogCondition from request filters for a
 * paged, sortable grid, and searchMyLogs limits results to the signed-in user's own entries. Both
 * end in userSystemManager.searchLogs, and both sort newest first by time unless query is given a
 * client sorter.
 */
package com.welribex.usersystem.service.rest;

import com.welribex.framework.dao.util.PaginationSupport;
import com.welribex.framework.dao.util.Range;
import com.welribex.framework.dao.util.Sorter;
import com.welribex.framework.rest.ActionMethod;
import com.welribex.framework.rest.BaseDomainObjectServiceSupport;
import com.welribex.framework.rest.RequestParameters;
import com.welribex.framework.rest.RestService;
import com.welribex.framework.security.AuthenticatedUser;
import com.welribex.framework.util.DateUtils;
import com.welribex.usersystem.condition.LogCondition;
import com.welribex.usersystem.domain.Log;
import com.welribex.usersystem.manager.UserSystemManager;
import com.welribex.usersystem.security.UserSessionFactory;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;

@RestService
public class LogService extends BaseDomainObjectServiceSupport<Log> {

	@Autowired
	UserSystemManager userSystemManager;

	@SuppressWarnings("unchecked")
	@ActionMethod(response = "ext-grid")
	public PaginationSupport<Log> query(RequestParameters reqParams, Range range, Sorter sorter) {

		// With no sorter from the client, the newest entries come first by the time field.
		if (sorter == null) {
			sorter = new Sorter().desc("time");
		}

		LogCondition condition = new LogCondition();
		String keyword = reqParams.getParameter("keyword", String.class);
		String event = reqParams.getParameter("event", String.class);
		String address = reqParams.getParameter("address", String.class);
		String source = reqParams.getParameter("source", String.class);
		Date timeBegin = reqParams.getParameter("timeBegin", Date.class);
		Date timeEnd = reqParams.getParameter("timeEnd", Date.class);

		// The keyword parameter feeds the condition's partWord, not a field of the same name.
		condition.setPartWord(keyword);
		condition.setEvent(event);
		condition.setAddress(address);
		condition.setSource(source);

		// A missing date leaves that bound unset; a given one goes through DateUtils.dayStart or
		// dayEnd before it is stored, so the range comes from the day helpers rather than from the
		// raw time sent.
		if (timeBegin != null) {
			condition.setTimeBegin(DateUtils.dayStart(timeBegin));
		}

		if (timeEnd != null) {
			condition.setTimeEnd(DateUtils.dayEnd(timeEnd));
		}

		return userSystemManager.searchLogs(condition, range, sorter);
	}

	@SuppressWarnings("unchecked")
	@ActionMethod(response = "json")
	public PaginationSupport<Log> searchMyLogs(RequestParameters reqParams) {

		// The user id comes from the session, not the request, and event is the only filter taken
		// from the parameters, so this search never widens past the current user.
		AuthenticatedUser currentUser = UserSessionFactory.currentUser();

		String event = reqParams.getParameter("event", String.class);
		Range range = new Range(0, -1);
		Sorter sorter = new Sorter().desc("time");

		LogCondition condition = new LogCondition();
		condition.setEvent(event);
		condition.setUserId(currentUser.getUserId());

		return userSystemManager.searchLogs(condition, range, sorter);
	}
}
