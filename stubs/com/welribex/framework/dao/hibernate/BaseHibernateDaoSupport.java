// Stand-in for the framework's BaseHibernateDaoSupport (the maker's framework can't be had): a DAO keeping one entity class through Hibernate.
package com.welribex.framework.dao.hibernate;

import com.welribex.framework.dao.util.DaoSupport;
import com.welribex.framework.dao.util.Sorter;

import java.util.List;
import java.util.UUID;

import org.hibernate.Criteria;
import org.hibernate.FlushMode;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.hibernate.metadata.ClassMetadata;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.hibernate5.HibernateTemplate;
import org.springframework.transaction.annotation.Transactional;

/**
 * Works in the current transaction's session; writes reach the store when it commits. Conditions
 * are HibernateConditions; they restrict a subquery of ids, so joins they make do not repeat rows.
 */
@Transactional
public class BaseHibernateDaoSupport<T> extends DaoSupport<T> {

  @Autowired
  private SessionFactory sessionFactory;

  private HibernateTemplate hibernateTemplate;

  protected final Class<T> entityClass;

  public BaseHibernateDaoSupport(Class<T> entityClass) {
    this.entityClass = entityClass;
  }

  public HibernateTemplate getHibernateTemplate() {
    if (hibernateTemplate == null) {
      hibernateTemplate = new HibernateTemplate(sessionFactory);
    }
    return hibernateTemplate;
  }

  protected Session currentSession() {
    return sessionFactory.getCurrentSession();
  }

  /**
   * The current session, made to flush at commit even when the transaction is read-only (the
   * module writes from methods of its read-only transactional managers).
   */
  private Session writableSession() {
    Session session = currentSession();
    if (session.getHibernateFlushMode() == FlushMode.MANUAL) {
      session.setHibernateFlushMode(FlushMode.AUTO);
    }
    return session;
  }

  protected String idOf(T object) {
    return String.valueOf(sessionFactory.getPersistenceUnitUtil().getIdentifier(object));
  }

  @Override
  public String createObject(T object) {
    ClassMetadata metadata = sessionFactory.getClassMetadata(entityClass);
    BeanWrapper bean = PropertyAccessorFactory.forBeanPropertyAccess(object);
    if (bean.getPropertyValue(metadata.getIdentifierPropertyName()) == null) {
      bean.setPropertyValue(metadata.getIdentifierPropertyName(), UUID.randomUUID().toString().replace("-", ""));
    }
    return String.valueOf(writableSession().save(object));
  }

  @Override
  public void updateObject(T object) {
    writableSession().merge(object);
  }

  @Override
  public void deleteObject(T object) {
    Session session = writableSession();
    session.delete(session.contains(object) ? object : session.merge(object));
  }

  @Override
  public T loadObject(String id) {
    return id == null ? null : currentSession().get(entityClass, id);
  }

  @SuppressWarnings("unchecked")
  @Override
  public List<T> findByProperty(String property, Object value) {
    return criteria(null).add(Restrictions.eq(property, value)).list();
  }

  @Override
  public int countByCondition(Object condition) {
    return ((Number) criteria(condition).setProjection(Projections.rowCount()).uniqueResult()).intValue();
  }

  @SuppressWarnings("unchecked")
  @Override
  public void deleteAll() {
    for (T object : (List<T>) criteria(null).list()) {
      writableSession().delete(object);
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  protected List<T> select(Object condition, Sorter sorter, int start, int limit) {
    Criteria criteria = criteria(condition);
    if (sorter != null && sorter.getProperty() != null) {
      criteria.addOrder(sorter.isAscending() ? Order.asc(sorter.getProperty()) : Order.desc(sorter.getProperty()));
    }
    criteria.setFirstResult(start);
    if (limit > 0) {
      criteria.setMaxResults(limit);
    }
    return criteria.list();
  }

  private Criteria criteria(Object condition) {
    DetachedCriteria criteria = DetachedCriteria.forClass(entityClass);
    if (condition != null) {
      DetachedCriteria ids = DetachedCriteria.forClass(entityClass);
      ((HibernateCondition) condition).populateDetachedCriteria(ids);
      String id = sessionFactory.getClassMetadata(entityClass).getIdentifierPropertyName();
      criteria.add(Subqueries.propertyIn(id, ids.setProjection(Projections.id())));
    }
    return criteria.getExecutableCriteria(currentSession());
  }
}
