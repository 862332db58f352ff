/*
 * Keeps one process-wide registry, created lazily by a synchronized getInstance, that maps each
 * connector's uuid to its DeviceConnector. Adding, looking up by uuid or by localName, and taking
 * a filtered snapshot all lock the registry instance, so reads never interleave with a put.
 */
package jp.co.ixdadex.healthcare.oc.device.accesslib;

import java.util.ArrayList;
import java.util.HashMap;

public final class ConnectorRegistry {

   /**
    * Keyed by DeviceConnector.uuid; entries are only ever added here, never removed.
    */
   final HashMap<String, DeviceConnector> connectors;

   ConnectorRegistry() {
      connectors = new HashMap<>();
   }

   private static ConnectorRegistry instance;

   public static synchronized ConnectorRegistry getInstance() {
      if (instance == null) {
         instance = new ConnectorRegistry();
      }
      return instance;
   }
   
   public final DeviceConnector addConnector(DeviceConnector aConnector) {
      synchronized (this) {
         DeviceConnector connector = null;

         // A uuid already present keeps its first connector and the call returns null, so a null
         // result tells the caller the add was refused.
         if (!connectors.containsKey(aConnector.uuid)) {
            connectors.put(aConnector.uuid, aConnector);
            ConnectLog.debug("Add Connector. " + aConnector.uuid);
            connector = aConnector;
         }
         return connector;
      }
   }

   public final DeviceConnector getConnector(String aIdentifier) {
      synchronized (this) {
         DeviceConnector connector = null;

         if (connectors.containsKey(aIdentifier)) {
            connector = connectors.get(aIdentifier);
            ConnectLog.debug("Get Connector. localName:" + connector.localName);
         }
         return connector;
      }
   }

   final DeviceConnector findConnectorByLocalName(String aLocalName) {
      synchronized (this) {
         DeviceConnector connector = null;

         // HashMap order is unspecified, so if two connectors share a localName, which one is
         // returned is not fixed.
         for (DeviceConnector obj : connectors.values()) {
            if (obj.localName.equals(aLocalName)) {
               connector = obj;
               ConnectLog.debug("Get Connector. localName:" + connector.localName);
               break;
            }
         }
         return connector;
      }
   }

   final ArrayList<DeviceConnector> getAllConnectors() {
      // A fresh list, so callers can iterate it after the lock is released.
      ArrayList<DeviceConnector> retval = new ArrayList<>();
      synchronized (this) {
         for (DeviceConnector connector : connectors.values()) {
            int state = connector.getState();
            // Keeps only states that fit in the low 8 bits: 0x10 passes, while a value such as
            // 0x100 would be dropped.
            if ((state & 0xff) == state)  {
               retval.add(connector);
            }
         }
      }
      return retval;
   }
}
