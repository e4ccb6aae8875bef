// Part of the host (the web application around the module can't be had): JSON-RPC answers carry a Hibernate collection
// as the plain java.util type, so a caller without Hibernate (such as UserSystemClient) can read the answer.
package com.welribex.host;

import java.util.Map;

import org.hibernate.collection.spi.PersistentCollection;
import org.jabsorb.JSONSerializer;
import org.jabsorb.serializer.AbstractSerializer;
import org.jabsorb.serializer.MarshallException;
import org.jabsorb.serializer.ObjectMatch;
import org.jabsorb.serializer.SerializerState;
import org.jabsorb.serializer.UnmarshallException;
import org.jabsorb.serializer.impl.ListSerializer;
import org.jabsorb.serializer.impl.MapSerializer;
import org.json.JSONObject;

public class PersistentCollectionSerializer extends AbstractSerializer {
  private static final long serialVersionUID = 1L;

  private final ListSerializer lists = new ListSerializer();
  private final MapSerializer maps = new MapSerializer();

  @Override
  public void setOwner(JSONSerializer owner) {
    super.setOwner(owner);
    lists.setOwner(owner);
    maps.setOwner(owner);
  }

  /** Answers only: a call's arguments never name a Hibernate type. */
  @Override
  public boolean canSerialize(Class clazz, Class jsonClazz) {
    return PersistentCollection.class.isAssignableFrom(clazz) && jsonClazz == null;
  }

  @Override
  public Class[] getJSONClasses() {
    return new Class[] { JSONObject.class };
  }

  @Override
  public Class[] getSerializableClasses() {
    return new Class[0];
  }

  @Override
  public Object marshall(SerializerState state, Object parent, Object o) throws MarshallException {
    boolean map = o instanceof Map;
    JSONObject json = (JSONObject) (map ? maps : lists).marshall(state, parent, o);
    return json.put("javaClass", map ? "java.util.HashMap" : "java.util.ArrayList");
  }

  @Override
  public ObjectMatch tryUnmarshall(SerializerState state, Class clazz, Object json) throws UnmarshallException {
    throw new UnmarshallException("answers only");
  }

  @Override
  public Object unmarshall(SerializerState state, Class clazz, Object json) throws UnmarshallException {
    throw new UnmarshallException("answers only");
  }
}
