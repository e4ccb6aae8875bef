/*
 * Exposes the online-user list under the REST name us.Online: meta returns BeanUtils metadata for
 * Online, and query turns keyword and signIn filters into an OnlineCondition searched through the
 * injected OnlineUserFilter.
 */
package com.welribex.usersystem.service.rest;

import com.welribex.framework.dao.util.Range;
import com.welribex.framework.dao.util.Sorter;
import com.welribex.framework.rest.ActionMethod;
import com.welribex.framework.rest.RequestParameters;
import com.welribex.framework.rest.RestService;
import com.welribex.framework.util.BeanUtils;
import com.welribex.usersystem.condition.OnlineCondition;
import com.welribex.usersystem.domain.Online;
import com.welribex.usersystem.security.OnlineUserFilter;

import org.springframework.beans.factory.annotation.Autowired;

@RestService(name = "us.Online")
public class OnlineService {

	@Autowired
	OnlineUserFilter onlineUserFilter;

	@ActionMethod(response = "json")
	public Object meta() {
		return BeanUtils.getMeta(Online.class);
	}

	@ActionMethod(response = "json")
	public Object query(RequestParameters params, Range range, Sorter sorter) {

		// Without a client sorter, online entries are ordered by createTime, most recent first.
		if (sorter == null) {
			sorter = new Sorter().desc("createTime");
		}

		OnlineCondition condition = new OnlineCondition();
		condition.setKeyword(params.getParameter("keyword", String.class));
		// signIn is bound as a Boolean object, so null can reach the condition alongside true and
		// false.
		condition.setSignIn(params.getParameter("signIn", Boolean.class));

		return onlineUserFilter.search(condition, range, sorter);
	}
}
