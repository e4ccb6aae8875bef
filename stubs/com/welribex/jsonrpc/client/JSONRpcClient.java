// Stand-in for the framework's JSONRpcClient (the maker's framework can't be had): calls "Service.method" at a JSON-RPC URL with jabsorb's client serializer (class hints, so a ServiceResult comes back as one).
package com.welribex.jsonrpc.client;

import org.jabsorb.JSONSerializer;
import org.jabsorb.client.Client;
import org.jabsorb.client.Session;
import org.jabsorb.client.TransportRegistry;
import org.json.JSONArray;
import org.json.JSONObject;

public class JSONRpcClient {

  private final Session session;
  private final JSONSerializer serializer;
  private int lastId;

  /** Calls go unauthenticated: the only caller passes no user name or password. */
  public JSONRpcClient(String serviceUrl, String userName, String password) {
    session = TransportRegistry.i().createSession(serviceUrl);
    serializer = new Client(session).getSerializer();
    serializer.registerSerializer(new EnumSerializer());
  }

  public synchronized Object callMethod(String method, Object[] args) {
    try {
      JSONObject call = new JSONObject();
      call.put("id", ++lastId);
      call.put("method", method);
      call.put("params", new JSONArray(serializer.toJSON(args)));
      JSONObject answer = session.sendAndReceive(call);
      if (!answer.has("result")) {
        throw new IllegalStateException("JSON-RPC " + method + " failed: " + answer.opt("error"));
      }
      return serializer.fromJSON(answer.get("result").toString());
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new IllegalStateException("JSON-RPC " + method + " failed", e);
    }
  }
}
