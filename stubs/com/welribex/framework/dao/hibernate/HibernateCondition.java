// Stand-in for the framework's HibernateCondition (the maker's framework can't be had): a condition the Hibernate DAOs query with.
package com.welribex.framework.dao.hibernate;

import org.hibernate.criterion.DetachedCriteria;

public interface HibernateCondition {

  /** Adds this condition's restrictions to criteria made for the DAO's entity class. */
  void populateDetachedCriteria(DetachedCriteria dc);
}
