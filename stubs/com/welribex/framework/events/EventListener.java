// Stand-in for the framework's EventListener (the maker's framework can't be had): receives the events of an EventTarget it was added to.
package com.welribex.framework.events;

public interface EventListener {

  void handleEvent(EventObject event);
}
