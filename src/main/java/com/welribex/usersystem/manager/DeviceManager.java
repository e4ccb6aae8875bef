/*
 * Service for device records. Creation defaults the owner to the current session user. The other
 * methods delegate straight to deviceDao for update, delete, load, listing, counting and paged
 * search. No transactional annotation appears on this class or its methods.
 */
package com.welribex.usersystem.manager;

import com.welribex.framework.annotation.DomainEngine;
import com.welribex.framework.dao.DomainObjectDao;
import com.welribex.framework.dao.util.PaginationSupport;
import com.welribex.framework.dao.util.Range;
import com.welribex.framework.dao.util.Sorter;
import com.welribex.framework.events.EventMethod;
import com.welribex.usersystem.condition.DeviceCondition;
import com.welribex.usersystem.domain.Device;
import com.welribex.usersystem.security.UserSessionFactory;

import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;

@DomainEngine(types = Device.class)
public class DeviceManager {
	@Resource(name = "us.deviceDao")
	private DomainObjectDao<Device> deviceDao;
	
	@EventMethod
	@DomainEngine.C 
	public String createDevice(Device object){
		// currentUser() is called on every create, even when the device already names a person.
		// Only a blank personId, such as null or whitespace, is replaced by the current user's
		// person id.
		String personId = UserSessionFactory.currentUser().getPersonId();
		if(StringUtils.isBlank(object.getPersonId())){
			object.setPersonId(personId);
		}
		// Returns whatever identifier deviceDao.createObject reports for the new record.
		return deviceDao.createObject(object);
	}
	
	
	@EventMethod
	@DomainEngine.U
	public void updateDevice(Device object){
		deviceDao.updateObject(object);
	}
	
	@EventMethod
	@DomainEngine.D
	public void deleteDevice(Device object){
		deviceDao.deleteObject(object);
	}
	
	@DomainEngine.R
	public Device getDevice(String id){
		return deviceDao.loadObject(id);
	}
	
	/**
	 * 查询登录设备记录
	 * @param condition
	 * @return
	 */
	public List<Device> list(DeviceCondition condition) {
		return deviceDao.findAllByCondition(condition);
	}
	public int count(DeviceCondition condition) {
		return deviceDao.countByCondition(condition);
	}
	/**
	 * 查找所有登录设备记录
	 * @return
	 */
	public List<Device> listAll(){
		return deviceDao.findAll();
	}


	public List<Device> list(DeviceCondition condition,
			Sorter sorter) {
		return deviceDao.findAllByCondition(condition,sorter);
	}


	public PaginationSupport<Device> searchDevice(
			DeviceCondition condition, Range range,
			Sorter sorter) {
		return deviceDao.findByCondition(condition,range,sorter);
	}

}
