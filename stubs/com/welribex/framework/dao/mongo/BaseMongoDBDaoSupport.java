// Stand-in for the framework's BaseMongoDBDaoSupport (the maker's framework can't be had): a DAO keeping one class's objects in a MongoDB collection.
package com.welribex.framework.dao.mongo;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.welribex.framework.dao.util.DaoSupport;
import com.welribex.framework.dao.util.Sorter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.persistence.Entity;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * One collection per class, named by its @Entity name; a document per object keyed by its id
 * (see DocumentMapper). Conditions are MongoDBConditions.
 */
public class BaseMongoDBDaoSupport<T> extends DaoSupport<T> {

  @Autowired
  private DB db;

  protected final Class<T> entityClass;

  public BaseMongoDBDaoSupport(Class<T> entityClass) {
    this.entityClass = entityClass;
  }

  protected DBCollection getCollection() {
    Entity entity = entityClass.getAnnotation(Entity.class);
    return db.getCollection(entity != null && !entity.name().isEmpty() ? entity.name() : entityClass.getSimpleName());
  }

  protected String idOf(T object) {
    return (String) PropertyAccessorFactory.forBeanPropertyAccess(object).getPropertyValue("id");
  }

  @Override
  public String createObject(T object) {
    BeanWrapper bean = PropertyAccessorFactory.forBeanPropertyAccess(object);
    if (bean.getPropertyValue("id") == null) {
      bean.setPropertyValue("id", UUID.randomUUID().toString().replace("-", ""));
    }
    getCollection().insert(DocumentMapper.toDocument(object));
    return idOf(object);
  }

  @Override
  public void updateObject(T object) {
    getCollection().save(DocumentMapper.toDocument(object));
  }

  @Override
  public void deleteObject(T object) {
    getCollection().remove(new BasicDBObject("_id", idOf(object)));
  }

  @Override
  public T loadObject(String id) {
    DBObject document = getCollection().findOne(new BasicDBObject("_id", id));
    return document == null ? null : DocumentMapper.toBean(document, entityClass);
  }

  @Override
  public List<T> findByProperty(String property, Object value) {
    return list(getCollection().find(new BasicDBObject(property, DocumentMapper.toStore(value))));
  }

  @Override
  public int countByCondition(Object condition) {
    return (int) getCollection().count(query(condition));
  }

  @Override
  public void deleteAll() {
    getCollection().remove(new BasicDBObject());
  }

  @Override
  protected List<T> select(Object condition, Sorter sorter, int start, int limit) {
    DBCursor cursor = getCollection().find(query(condition));
    if (sorter != null && sorter.getProperty() != null) {
      cursor.sort(new BasicDBObject(sorter.getProperty(), sorter.isAscending() ? 1 : -1));
    }
    return list(cursor.skip(start).limit(Math.max(limit, 0)));
  }

  private DBObject query(Object condition) {
    DBObject query = new BasicDBObject();
    if (condition != null) {
      ((MongoDBCondition) condition).populateQueryDBObject(query);
    }
    return query;
  }

  private List<T> list(DBCursor cursor) {
    List<T> list = new ArrayList<T>();
    try {
      for (DBObject document : cursor) {
        list.add(DocumentMapper.toBean(document, entityClass));
      }
    } finally {
      cursor.close();
    }
    return list;
  }
}
