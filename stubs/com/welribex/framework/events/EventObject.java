// Stand-in for the framework's EventObject (the maker's framework can't be had): an event type and its attributes ("arguments" for @EventMethod events, "data" for fireEvent(type, data)).
package com.welribex.framework.events;

import java.util.HashMap;
import java.util.Map;

public class EventObject {

  private final String type;
  private final Map<String, Object> attributes = new HashMap<String, Object>();

  public EventObject(String type) {
    this.type = type;
  }

  public String getType() {
    return type;
  }

  public Object getAttribute(String name) {
    return attributes.get(name);
  }

  public <T> T getAttribute(String name, Class<T> type) {
    return type.cast(attributes.get(name));
  }

  public void setAttribute(String name, Object value) {
    attributes.put(name, value);
  }
}
