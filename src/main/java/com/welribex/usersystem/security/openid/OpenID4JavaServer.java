/*
 * Serves as an OpenID provider endpoint built on openid4java's ServerManager. processRequest first
 * makes the configured URLs absolute once, through fixUrls, then dispatches on openid.mode.
 * Association and check_authentication requests are answered directly as key-value text. Checkid
 * requests either park their parameters in the session and redirect to sign-in, or go to
 * processAuth, which builds the assertion, adds the user's attributes, signs it and redirects back
 * to the relying party. The parked parameters are shared with sign-in code through
 * OPENID_WAIT_CHECK_PARAMS_KEY and the static helpers. The URLs and urlFixed are instance state
 * shared by all requests.
 */
package com.welribex.usersystem.security.openid;

import com.welribex.framework.util.ServletUtils;
import com.welribex.usersystem.security.AuthenticationUserImpl;
import com.welribex.usersystem.security.UserDetailAdapter;
import com.welribex.usersystem.security.UserSessionFactory;

import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.openid4java.association.AssociationException;
import org.openid4java.message.AuthSuccess;
import org.openid4java.message.DirectError;
import org.openid4java.message.Message;
import org.openid4java.message.MessageException;
import org.openid4java.message.ParameterList;
import org.openid4java.message.ax.FetchResponse;
import org.openid4java.server.ServerException;
import org.openid4java.server.ServerManager;

public class OpenID4JavaServer {
	private static final Log log = LogFactory.getLog(OpenID4JavaServer.class);
	
	/**
	 * Session attribute holding the ParameterList of a checkid_setup request that waits for
	 * sign-in. It is read through hasWaitAuthParameterList and getWaitAuthParameterList and
	 * removed after a successful assertion.
	 */
	public static final String OPENID_WAIT_CHECK_PARAMS_KEY = "OPENID_WAIT_CHECK_PARAMS_KEY";
	
    /**
     * The constructor gives the manager the relative endpoint, and fixUrls later replaces it with
     * the absolute one.
     */
    public ServerManager manager = new ServerManager();

    /**
     * Relative until fixUrls prefixes it with the full context path. With a context path C, it
     * becomes C/server.
     */
    private String opEndpointUrl = "/server";

    private String signInUrl = "/login.jsp";
	
	/**
	 * The current user's id is appended to form the asserted identity. After fixUrls, user id 42
	 * gives C/openid/u?id=42.
	 */
	private String identityPerfix = "/openid/u?id=";
    
    /**
     * Once true, fixUrls does nothing, so every later request keeps the URLs resolved from the
     * first request's context path.
     */
    private boolean urlFixed = false;
    
    
    public String getSignInUrl() {
		return signInUrl;
	}




	/**
	 * A relative value set here is made absolute only if it is set before the first request
	 * reaches fixUrls.
	 */
	public void setSignInUrl(String signInUrl) {
		this.signInUrl = signInUrl;
	}




	public String getOpEndpointUrl() {
		return opEndpointUrl;
	}




	public void setOpEndpointUrl(String opEndpointUrl) {
		this.opEndpointUrl = opEndpointUrl;
	}




	public OpenID4JavaServer() {
        manager.setOPEndpointUrl(opEndpointUrl);
    }

    /**
     *
     * @param request http request
     * @param response http response
     * @throws Exception
     */
    public void processRequest(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
    	
    	// Must run before the dispatch, so that the manager already holds the absolute endpoint
    	// and user setup URLs when it builds responses.
    	fixUrls(request);
    	
        // extract the OpenID parameters from the request
    	ParameterList parameterlist = new ParameterList(request.getParameterMap());

        // determine the type of request so we can perform an appropriate action
        String mode = parameterlist.hasParameter("openid.mode") ? parameterlist.getParameterValue("openid.mode") : null;
       
        log.info("Process OpenID Mode: " + mode);

        if ("associate".equals(mode)) {

            // perform DH key association between the RP and OP
            Message message = manager.associationResponse(parameterlist);
            String responseText = message.keyValueFormEncoding();
            directResponse(response, responseText);

        } else if ("checkid_setup".equals(mode)
                || "checkid_immediate".equals(mode)) {

            // The cast requires the session user to be an AuthenticationUserImpl. Only
            // checkid_setup from a user who is not signed in is parked. checkid_immediate, or any
            // signed-in user, goes to processAuth with approval equal to signed-in and not
            // anonymous. An immediate request from an anonymous user therefore reaches the manager
            // with approval false.
            AuthenticationUserImpl user = (AuthenticationUserImpl)UserSessionFactory.currentUser();
            // check any login or decide action for user
            if ((user.isAnonymousUser() || !user.isAuthenticated()) && "checkid_setup".equals(mode)) {
                // place the parameterlist into the session for future access
            	request.getSession(true).setAttribute(OPENID_WAIT_CHECK_PARAMS_KEY, parameterlist);
            	//will redirect to login url.
                response.sendRedirect(getSignInUrl());
            } else {
            	//an immediate request of a user not signed in is answered setup_needed.
            	processAuth(request, response, parameterlist, !user.isAnonymousUser() && user.isAuthenticated());
            }
        } else if ("check_authentication".equals(mode)) {

            // in this stateless mode we can just answer a direct request
            Message message = manager.verify(parameterlist);
            // Signature verification for a relying party that holds no association is delegated to
            // the manager.
            String responseText = message.keyValueFormEncoding();
            directResponse(response, responseText);

        } else if ("do_continue".equals(mode)) {

            // nothing to do for this mode
        } else {
            
            // error
            Message message = DirectError
                    .createDirectError("Unknown request");
            // Any other mode, including a missing openid.mode (null), gets a direct error.
            String responseText = message.keyValueFormEncoding();
            directResponse(response, responseText);
        }
    }
    
    /**
     * Builds an attribute-exchange fetch response from the current principal, which must be a
     * UserDetailAdapter. userId is always added; the other properties are added only when they are
     * non-null. A MessageException is only printed, so processAuth still signs and sends the
     * assertion.
     */
    private void addExtUserProperties(Message message) {
    	try {
			UserDetailAdapter user = (UserDetailAdapter)UserSessionFactory.currentUser().getPrincipal();
			
			FetchResponse response = FetchResponse.createFetchResponse();
			response.addAttribute("userId", OpenIDTypeURIs.USER_ID, user.getUserId());
			if(user.getPersonId() != null){
				response.addAttribute("personId", OpenIDTypeURIs.PERSON_ID, user.getPersonId());
			}
			if(user.getUserName() != null){
				response.addAttribute("userName", OpenIDTypeURIs.USER_NAME, user.getUserName());
			}
			if(user.getNickName() != null){
				response.addAttribute("nickName", OpenIDTypeURIs.USER_NICK, user.getNickName());
			}
			if(user.getEmail() != null){
				// Uses the same email type URI that OpenidAttributes requests under the name
				// "email".
				response.addAttribute("email", "http://schema.openid.net/contact/email", user.getEmail());
			}
			message.addExtension(response);
		} catch (MessageException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Under identifier select, both the identity and the claimed id become prefix plus current
	 * user id. Approval is then kept only if the identity equals that value. With prefix P and
	 * user 42, a request naming P41 is answered with approval false.
	 */
	public void processAuth(HttpServletRequest request, HttpServletResponse response, ParameterList parameterlist, boolean authenticatedAndApproved) throws IOException, ServerException, AssociationException{
        	
    	
        // userSelectedId and userSelectedClaimedId
        // may be different from the user supplied initial claimedId
        String userSelectedId = getParameter(parameterlist, "openid.identity");

        String userSelectedClaimedId = getParameter(parameterlist, "openid.claimed_id");

        if ("http://specs.openid.net/auth/2.0/identifier_select".equals(userSelectedId)) {
        	
            // identifier select: use the identity of the current user
        	userSelectedId = this.getIdentityPerfix() + UserSessionFactory.currentUser().getUserId();
        	userSelectedClaimedId = userSelectedId;
        }
        // only the identity of the current user is asserted
        authenticatedAndApproved = authenticatedAndApproved
                && (this.getIdentityPerfix() + UserSessionFactory.currentUser().getUserId()).equals(userSelectedId);

        // respond to authentication request, indicating user has stated whether
        // to approve and the identities
        Message message = manager
                .authResponse(parameterlist, userSelectedId,
                        userSelectedClaimedId, authenticatedAndApproved, 
                        false);

        // A DirectError is written as the response body. An AuthSuccess gets the user attributes,
        // is signed and is redirected to the relying party. Any other message, such as a negative
        // answer, is redirected unsigned.
        if (message instanceof DirectError) {
            directResponse(response, message.keyValueFormEncoding());
        }else if (message instanceof AuthSuccess) {
        	
            //在这里取userId作为axMsgExt的userId
        	//使用命名空间来区分属性.http://schema.openid.net/{space}/{subspace}
        	addExtUserProperties(message);

            // Signing comes after addExtUserProperties, so the added attributes are present when
            // the signature is computed.
            manager.sign((AuthSuccess) message);

            String target = message.getDestinationUrl(true);
            log.info("target:" + target);
            // The parked parameters are cleared only on success, so a failed assertion leaves them
            // in the session.
            if(hasWaitAuthParameterList(request.getSession(true))){
            	request.getSession(true).removeAttribute(OPENID_WAIT_CHECK_PARAMS_KEY);
            }
            response.sendRedirect(target);
        } else {
        	String target = message.getDestinationUrl(true);
            response.sendRedirect(target);
        }
    }
    
    /**
     * Synchronized, so the one-time resolution is not run by two requests at once. URLs that
     * already start with http: or https: are left as they are. The manager's user setup URL is
     * always set to the sign-in URL, whether or not it was relative.
     */
    public synchronized void fixUrls(HttpServletRequest request){
    	if(!urlFixed){
    		String oepUrl = this.getOpEndpointUrl();
    		if(!oepUrl.startsWith("http:") && !oepUrl.startsWith("https:")){
    			oepUrl = ServletUtils.getFullContextPath(request) + oepUrl;
    			this.setOpEndpointUrl(oepUrl);
    			manager.setOPEndpointUrl(oepUrl);
    		}
    		
    		String ipUrl = this.getIdentityPerfix();
    		if(!ipUrl.startsWith("http:") && !ipUrl.startsWith("https:")){
    			ipUrl = ServletUtils.getFullContextPath(request) + ipUrl;
    			this.setIdentityPerfix(ipUrl);
    		}
    		
    		String signInUrl = this.getSignInUrl();
    		if(!signInUrl.startsWith("http:") && !signInUrl.startsWith("https:")){
    			signInUrl = ServletUtils.getFullContextPath(request) + signInUrl;
    			this.setSignInUrl(signInUrl);
    		}
    		//an immediate request of a user not signed in is set up at the sign-in page.
    		manager.setUserSetupUrl(signInUrl);
    		urlFixed = true;
    	}
    }
    
    /**
     * Takes a session that must not be null; true when a checkid_setup request is parked in it.
     */
    public static boolean hasWaitAuthParameterList(HttpSession session){
    	return session.getAttribute(OPENID_WAIT_CHECK_PARAMS_KEY) != null;
    }
    
    /**
     * Returns null when nothing is parked.
     */
    public static ParameterList getWaitAuthParameterList(HttpSession session){
    	return (ParameterList)session.getAttribute(OPENID_WAIT_CHECK_PARAMS_KEY);
    }
	
	/**
	 * Encodes the body with the platform default charset and closes the output stream, so nothing
	 * more can be written to this response.
	 */
	private void directResponse(HttpServletResponse httpResp, String response)
	    throws IOException {
	
	    ServletOutputStream os = httpResp.getOutputStream();
	    os.write(response.getBytes());	
	    os.close();
	}
	
	/**
	 * Returns null for an absent parameter instead of asking the list for its value.
	 */
	private static String getParameter(ParameterList parameterlist, String paramName){
		return parameterlist.hasParameter(paramName) ? parameterlist.getParameterValue(paramName) : null;
	}
	
	public String getIdentityPerfix() {
		return identityPerfix;
	}

	public void setIdentityPerfix(String identityPerfix) {
		this.identityPerfix = identityPerfix;
	}
}
