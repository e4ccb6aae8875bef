/*
 * Sends HTML mail through Spring's JavaMailSender, with content given directly or rendered from a
 * FreeMarker template, addressed directly or resolved from a user id, a person id or a User
 * object. init must run before any template-based send, because it builds the FreeMarker
 * configuration, and it also settles the default sender used whenever no sender is given. Every
 * send path ends in sendMail(from, to, subject, content), which splits the recipient list, marks
 * the message as bulk and hands it to the sender. Lookups that find no user send nothing, and a
 * User without a usable address is logged and skipped.
 */
package com.welribex.usersystem.support;

import com.welribex.framework.template.ClasspathProtocolFreeMarkerTemplateLoader;
import com.welribex.framework.template.FreeMarkerConfigurer;
import com.welribex.framework.template.StringProtocolFreeMarkerTemplateLoader;
import com.welribex.framework.util.EmailValidator;
import com.welribex.framework.util.EnvironmentHelper;
import com.welribex.usersystem.domain.User;
import com.welribex.usersystem.manager.UserSystemManager;

import freemarker.cache.TemplateLoader;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.stereotype.Component;

@Component
public class MailService {

	private final Logger logger = LoggerFactory.getLogger(MailService.class);

    @Autowired
    private UserSystemManager userSystemManager;
    
    @Autowired
    private JavaMailSender mailSender;
    
    @Autowired
    private Environment environment;
    
    /**
     * Built in init rather than injected; createEmailContent relies on it, so template sends need
     * init to have run.
     */
    private FreeMarkerConfigurer freeMarkerConfigurer;

    private String encoding = "utf-8";
    /**
     * Filled by the setter or by init; used by every send that passes a blank sender.
     */
    private String defaultFrom;

    @PostConstruct
    public void init() throws IOException, TemplateException {
    	
    	EnvironmentHelper envHelper = new EnvironmentHelper( this.environment );
    	
    	// A value set through setDefaultFrom before init runs is kept; otherwise the property is
    	// used, and then the fixed fallback name.
    	if ( StringUtils.isBlank( this.defaultFrom ) )
    		this.defaultFrom = envHelper.getProperty("mail.service.default.from");
    	
    	if ( StringUtils.isBlank( this.defaultFrom ) )
    		this.defaultFrom = "Mail Server";
    	
    	// Only JavaMailSenderImpl exposes its session; when mail.user is set it is appended in
    	// angle brackets, e.g. "Mail Server" with mail.user "ops" gives "Mail Server<ops>".
    	if ( this.mailSender instanceof JavaMailSenderImpl ) {
    		
    		JavaMailSenderImpl senderImpl = (JavaMailSenderImpl) this.mailSender;
    		
    		String sender = senderImpl.getSession().getProperty( "mail.user" );
    		if ( StringUtils.isNotBlank( sender ) ) {
    			this.defaultFrom = this.defaultFrom + "<" + sender + ">";
    		}
    	}

        freeMarkerConfigurer = new FreeMarkerConfigurer();
        
        // The classpath and string loaders set just below are tried before this directory loader.
        String templateDir = envHelper.getProperty( "us.mail.template.dir" );
        
        freeMarkerConfigurer.setTemplateLoaderPath( templateDir );
        
        // 支持classpath协议和字符串协议的模板加载
		freeMarkerConfigurer.setPreTemplateLoaders(new TemplateLoader[]{ new ClasspathProtocolFreeMarkerTemplateLoader(), new StringProtocolFreeMarkerTemplateLoader()});
		
		// Builds the configuration from the settings above; getConfiguration is used only after
		// this.
		freeMarkerConfigurer.afterPropertiesSet();
        
    }

    public void setDefaultFrom(String defaultFrom) {
        this.defaultFrom = defaultFrom;
    }

    public String getDefaultFrom() {
        return defaultFrom;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public void setMailSender(JavaMailSender mailSender) {
        this.mailSender = mailSender;
    }

    public void sendMail(String from, String to, String subject, String content) throws MessagingException {
        MimeMessage me = mailSender.createMimeMessage();
        // true makes the message multipart, and setText with true below marks the content as HTML.
        MimeMessageHelper message = new MimeMessageHelper(me, true, encoding);
        if (StringUtils.isBlank(from)) {
            message.setFrom(getDefaultFrom());
        } else {
            message.setFrom(from);
        }
        // Full-width semicolons are turned into ASCII ones so either separator splits recipients,
        // e.g. "a@x；b@y" yields two addresses; split drops empty tokens, so a trailing ";" adds no
        // recipient.
        to = StringUtils.replace(to, "；", ";");
        message.setTo(StringUtils.split(to, ";"));
        message.setSubject(subject);
        message.setText(content, true);
        // 指出这是一封批量email
        me.addHeader("Precedence", "bulk");
        mailSender.send(me);
    }

    
    public void sendMailByTemplate(String from, String to, String subject, String templateName, Map<String, Object> map) throws MessagingException {
    	
    	if (StringUtils.isBlank(from)) {
    		from = getDefaultFrom();
    	}

    	// A null model is replaced by an empty map so template processing always receives one.
    	if (map == null) {
    		map = new HashMap<String, Object>();
    	}

    	// 填充邮件模板
    	String content = createEmailContent(templateName, map);

    	sendMail(from, to, subject, content);
    }
    
    public void sendMailByTemplate(String to, String subject, String templateName, Map<String, Object> map) throws MessagingException {
    	sendMailByTemplate( null, to, subject, templateName, map );
    }
    
    /**
     * The template is rendered before the user lookup, so render errors are thrown even when no
     * user matches.
     */
    public void sendMailByUserId(String userId, String subject, String templateName, Map<String, Object> map) throws MessagingException {
    	
    	// 填充邮件模板
    	String content = createEmailContent(templateName, map);
    	
    	sendMailByUserId(userId, subject, content);
    }
    
    public void sendMailByUserId(String userId, String subject, String content) throws MessagingException {
    	
    	// No matching user means no mail and no error.
    	User user = userSystemManager.getUser(userId);
    	if (user != null) {
    		sendMail( null, user.getEmail(), subject, content);
    	}
    }
    
    public void sendMailByPersonId(String personId, String subject, String templateName, Map<String, Object> map) throws MessagingException {
    	
    	// 填充邮件模板
    	String content = createEmailContent(templateName, map);
    	
    	sendMailByPersonId(personId, subject, content);
    }
    
    public void sendMailByPersonId(String personId, String subject, String content) throws MessagingException {
    	
		// Same as the user-id path, except the user is found by the linked person id.
		User user = userSystemManager.getUserByPersonId( personId );
    	
    	if (user != null) {
    		sendMail( null, user.getEmail(), subject, content);
    	}
    }
    
    /**
     * Resolves the user by id and defers to the User overload, which checks the address and adds
     * the user to the model.
     */
    public void sendMail(String userId, String subject, String templateName, Map<String, Object> map) throws MessagingException {
    	
    	User user = userSystemManager.getUser(userId);
    	if (user != null) {
    		sendMail(user, subject, templateName, map);
    	}
    }
    
    public void sendMail( User user, String subject, String templateName, Map<String, Object> map ) throws MessagingException {

        // A blank or invalid address is logged and the method returns without throwing, so callers
        // get no signal that nothing was sent.
        String to = user.getEmail();
    	if (StringUtils.isBlank(to)) {

        	logger.error( String.format( "no email found with this user[%s %s].", user.getId(), user.getUserName() ) );
    		
    		return;
    	}
    	if ( !EmailValidator.validate( to ) ) {

        	logger.error( String.format( "not valid email %s.", to ) );
    		
    		return;
    	}
    	
    	if (map == null) {
    		map = new HashMap<String, Object>();
    	}

    	// Exposes the recipient to the template under the key "user", replacing any caller entry
    	// with that key.
    	map.put("user", user);

    	// 填充邮件模板
    	String content = createEmailContent(templateName, map);

    	sendMail( null, to, subject, content);
    	
    }

	private String createEmailContent(String templateName, Map<String, Object> map) throws MessagingException {
		
		String content = null;

    	try {
    		
			// Both read and render failures are rethrown as MessagingException with the cause
			// kept, so callers handle a single checked type.
			Template template = freeMarkerConfigurer.getConfiguration().getTemplate(templateName);
			StringWriter contentWriter = new StringWriter();
			template.process(map, contentWriter);
			
			content = contentWriter.toString();
		} catch (IOException e) {
			throw new MessagingException("read mail template[" + templateName + "] error:" + e.getMessage(), e);
		} catch (TemplateException e) {
			throw new MessagingException("process mail content error:" + e.getMessage(), e);
		}

		return content;
	}

}
