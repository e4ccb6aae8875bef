// Stand-in for the framework's MongoDBCondition (the maker's framework can't be had): a condition the Mongo DAOs query with.
package com.welribex.framework.dao.mongo;

import com.mongodb.DBObject;

public interface MongoDBCondition {

  /** Puts this condition's filters into the query document. */
  void populateQueryDBObject(DBObject query);
}
