// Part of the JSON-RPC stand-ins (the maker's framework can't be had): carries an enum as its name, which jabsorb 1.3.2 has no serializer for; the host's bridge and JSONRpcClient register it.
package com.welribex.jsonrpc.client;

import org.jabsorb.serializer.AbstractSerializer;
import org.jabsorb.serializer.ObjectMatch;
import org.jabsorb.serializer.SerializerState;
import org.jabsorb.serializer.UnmarshallException;

public class EnumSerializer extends AbstractSerializer {
  private static final long serialVersionUID = 1L;

  @Override
  public boolean canSerialize(Class clazz, Class jsonClazz) {
    return Enum.class.isAssignableFrom(clazz) && (jsonClazz == null || jsonClazz == String.class);
  }

  @Override
  public Class[] getJSONClasses() {
    return new Class[] { String.class };
  }

  @Override
  public Class[] getSerializableClasses() {
    return new Class[0];
  }

  @Override
  public Object marshall(SerializerState state, Object parent, Object o) {
    return ((Enum<?>) o).name();
  }

  @Override
  public ObjectMatch tryUnmarshall(SerializerState state, Class clazz, Object json) throws UnmarshallException {
    unmarshall(state, clazz, json);
    return ObjectMatch.OKAY;
  }

  @Override
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public Object unmarshall(SerializerState state, Class clazz, Object json) throws UnmarshallException {
    try {
      return Enum.valueOf(clazz, json.toString());
    } catch (IllegalArgumentException e) {
      throw new UnmarshallException("no " + clazz.getName() + " named " + json, e);
    }
  }
}
