/*
 * Registers or refreshes a client device from request parameters, using the "taken" parameter as
 * the device id. If no device has that id, a new Device is built and created; otherwise the loaded
 * device is updated in place. Each incoming field overwrites the stored one only when it is
 * present and valid, so a partial request leaves the other stored values untouched.
 */
package com.welribex.usersystem.service.rest;

import com.welribex.framework.rest.ActionMethod;
import com.welribex.framework.rest.BaseDomainObjectServiceSupport;
import com.welribex.framework.rest.RequestParameters;
import com.welribex.framework.rest.RestService;
import com.welribex.framework.service.ServiceResult;
import com.welribex.usersystem.domain.Device;
import com.welribex.usersystem.manager.DeviceManager;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

@RestService
public class DeviceService extends BaseDomainObjectServiceSupport<Device> {
	@Autowired
	DeviceManager deviceManager;
	
	@ActionMethod(response = "json")
	public Object bindDevice(RequestParameters requestParameters) {
		String personId = requestParameters.getParameter("personId", String.class);
		String name = requestParameters.getParameter("name", String.class);
		String uuid = requestParameters.getParameter("uuid", String.class);
		String platform = requestParameters.getParameter("platform", String.class);
		String model = requestParameters.getParameter("model", String.class);
		String user_id = requestParameters.getParameter("user_id", String.class);
		String channel_id = requestParameters.getParameter("channel_id", String.class);
		
		// Acts as the device key: it is used for the lookup, and it becomes the id of a newly
		// built device when it is non-blank.
		String taken = requestParameters.getParameter("taken", String.class);
		
		Device device = deviceManager.getDevice(taken);
		boolean isCreate = false;
		if(device==null){
			isCreate = true;
			device = new Device();
			// A blank value gives a new device with no id assigned here.
			if(StringUtils.isNotBlank(taken)){
				device.setId(taken);
			}
		}
		
		if(StringUtils.isNotBlank(personId)){
			device.setPersonId(personId);
		}
		
		
		if(StringUtils.isNotBlank(name)){
			device.setName(name);
		}
		if(StringUtils.isNotBlank(uuid)){
			device.setUuid(uuid);
		}
		// The platform is set only when the string names a Device.Platform constant, ignoring
		// case, so any case variant of a constant name is accepted. An unknown or null value
		// leaves the stored platform unchanged.
		if(EnumUtils.isValidEnumIgnoreCase(Device.Platform.class, platform)){
			device.setPlatform(EnumUtils.getEnumIgnoreCase(Device.Platform.class, platform));
		}
		if(StringUtils.isNotBlank(model)){
			device.setModel(model);
		}
		// These two values are kept in the device's attribute map rather than in dedicated fields.
		if(StringUtils.isNotBlank(user_id)){
			device.setAttribute("user_id", user_id);
		}
		if(StringUtils.isNotBlank(channel_id)){
			device.setAttribute("channel_id", channel_id);
		}
		
		//新设备则创建，已有设备则更新
		if(isCreate){
			deviceManager.createDevice(device);
		}else{
			deviceManager.updateDevice(device);
		}
		
		return new ServiceResult(1);
	}
}
