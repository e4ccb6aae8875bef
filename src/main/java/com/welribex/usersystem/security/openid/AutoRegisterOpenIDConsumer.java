package com.welribex.usersystem.security.openid;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.openid4java.consumer.ConsumerException;
import org.openid4java.consumer.ConsumerManager;
import org.openid4java.message.AuthSuccess;
import org.openid4java.message.MessageException;
import org.openid4java.message.ParameterList;
import org.springframework.security.openid.AxFetchListFactory;
import org.springframework.security.openid.NullAxFetchListFactory;
import org.springframework.security.openid.OpenID4JavaConsumer;
import org.springframework.security.openid.OpenIDAttribute;
import org.springframework.security.openid.OpenIDAuthenticationStatus;
import org.springframework.security.openid.OpenIDAuthenticationToken;
import org.springframework.security.openid.OpenIDConsumer;
import org.springframework.security.openid.OpenIDConsumerException;

/**
 * An OpenIDConsumer that leaves the protocol to Spring's OpenID4JavaConsumer and hands each
 * successful response, with the attributes fetched, to checkOrRegister, which may register the
 * user or its account before the user is loaded.
 */
public abstract class AutoRegisterOpenIDConsumer implements OpenIDConsumer {
	private final OpenID4JavaConsumer consumer;

	public AutoRegisterOpenIDConsumer(ConsumerManager consumerManager) {
		try {
			this.consumer = new OpenID4JavaConsumer(consumerManager, new NullAxFetchListFactory());
		} catch (ConsumerException e) {
			throw new IllegalStateException(e);
		}
	}

	public AutoRegisterOpenIDConsumer(List<OpenIDAttribute> attributesToFetch) throws ConsumerException {
		this(new ConsumerManager(), attributesToFetch);
	}

	public AutoRegisterOpenIDConsumer(ConsumerManager consumerManager, final List<OpenIDAttribute> attributesToFetch)
			throws ConsumerException {
		// the same attributes are asked of every identity
		this.consumer = new OpenID4JavaConsumer(consumerManager, new AxFetchListFactory() {
			@Override
			public List<OpenIDAttribute> createAttributeList(String identifier) {
				return attributesToFetch;
			}
		});
	}

	@Override
	public String beginConsumption(HttpServletRequest req, String claimedIdentity, String returnToUrl, String realm)
			throws OpenIDConsumerException {
		return consumer.beginConsumption(req, claimedIdentity, returnToUrl, realm);
	}

	@Override
	public OpenIDAuthenticationToken endConsumption(HttpServletRequest request) throws OpenIDConsumerException {
		OpenIDAuthenticationToken token = consumer.endConsumption(request);
		if (token.getStatus() == OpenIDAuthenticationStatus.SUCCESS) {
			// the response has been verified; read it again as the positive assertion it is
			AuthSuccess response;
			try {
				response = AuthSuccess.createAuthSuccess(new ParameterList(request.getParameterMap()));
			} catch (MessageException e) {
				throw new OpenIDConsumerException("Error reading the OpenID response", e);
			}
			checkOrRegister(response, token.getAttributes());
		}
		return token;
	}

	/**
	 * Called when a successful authentication is completed.
	 * @param response response from the OP
	 * @param attributes list of attributes collected from OP
	 */
	protected abstract void checkOrRegister(AuthSuccess response, List<OpenIDAttribute> attributes)
			throws OpenIDConsumerException;
}
