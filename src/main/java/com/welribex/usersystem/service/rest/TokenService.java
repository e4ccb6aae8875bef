/*
 * Offers create, read, update, delete and paged search for tokens as REST actions, each a thin
 * layer over userSystemManager. Update and delete look the token up by id first and answer -1 when
 * it is absent, 1 otherwise; create saves whatever the request bound with no duplicate check, and
 * query filters by name only.
 */
package com.welribex.usersystem.service.rest;

import com.welribex.framework.dao.util.PaginationSupport;
import com.welribex.framework.dao.util.Range;
import com.welribex.framework.dao.util.Sorter;
import com.welribex.framework.rest.ActionMethod;
import com.welribex.framework.rest.BaseDomainObjectServiceSupport;
import com.welribex.framework.rest.RequestParameters;
import com.welribex.framework.rest.RestService;
import com.welribex.framework.rest.bind.annotation.ParameterObject;
import com.welribex.framework.rest.bind.annotation.ResourceVariable;
import com.welribex.framework.service.ServiceResult;
import com.welribex.framework.util.BeanUpdater;
import com.welribex.usersystem.condition.TokenCondition;
import com.welribex.usersystem.domain.Token;
import com.welribex.usersystem.manager.UserSystemManager;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;

@RestService
public class TokenService extends BaseDomainObjectServiceSupport<Token> {

	@Autowired
	UserSystemManager userSystemManager;

	@ActionMethod(response = "json")
	public Object retrieve(@ResourceVariable String id) {
		// Returns the manager's result directly, so an unknown id yields whatever getTokenById
		// gives, with no ServiceResult wrapper.
		return userSystemManager.getTokenById(id);
	}

	@ActionMethod(request = "json", response = "json")
	public Object update(@ResourceVariable String id, @ParameterObject JSONObject updateObj) {

		Token entity = userSystemManager.getTokenById(id);
		if (entity == null) {
			return new ServiceResult(-1);
		}

		// Changes are applied to the stored entity loaded above and then saved through
		// updateToken, rather than saving a new object built from the request.
		BeanUpdater.updateObject(entity, updateObj);
		userSystemManager.updateToken(entity);

		return new ServiceResult(1);
	}

	@ActionMethod(response = "json")
	public Object delete(@ResourceVariable String id) {

		Token entity = userSystemManager.getTokenById(id);
		if (entity == null) {
			return new ServiceResult(-1);
		}

		userSystemManager.deleteToken(entity);

		return new ServiceResult(1);
	}

	@Override
	@ActionMethod(request = "pojo", response = "json")
	public Object create(@ParameterObject Token entity) {
		userSystemManager.createToken(entity);
		return new ServiceResult(1);
	}

	@SuppressWarnings("unchecked")
	@ActionMethod(response = "ext-grid")
	public PaginationSupport<Token> query(RequestParameters reqParams, Range range, Sorter sorter) {

		// Default order is by name descending, the reverse of RoleService's ascending name order.
		if (sorter == null) {
			sorter = new Sorter().desc("name");
		}

		TokenCondition condition = new TokenCondition();
		String name = reqParams.getParameter("name", String.class);
		condition.setName(name);

		return userSystemManager.searchTokens(condition, range, sorter);
	}
}
