/*
 * Wraps a peripheral's OhqDevice driver and runs connect, cancel and disconnect handling through
 * one Handler, so all callback and state bookkeeping happens on the given Looper's thread. Public
 * calls made from other threads are posted as messages 0, 1, 4 and 5, and calls already on that
 * thread run directly. Driver state changes arrive through driverListener as message 3. They are
 * mapped by convertState to single-bit codes and settle whichever pending item applies: the
 * connect callback, the cancel callback or the disconnect listener. On each disconnect, a tracking
 * record from the ResponseTracker is filled in and sent through the driver's error info with
 * sendBigQuery.
 */
package jp.co.ixdadex.healthcare.oc.device.accesslib;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.ixdadex.healthcare.oc.device.ohq.OhqBleDevice;
import jp.co.ixdadex.healthcare.oc.device.ohq.OhqDevice;
import jp.co.ixdadex.healthcare.oc.device.ohq.OnMeasurementListener;
import jp.co.ixdadex.healthcare.oc.device.core.ble.ForwardingCallback;
import jp.co.ixdadex.healthcare.oc.device.core.ble.OhqCharacteristic;
import jp.co.ixdadex.healthcare.oc.device.ocl.result.OclResultCodes;

public final class DeviceConnector extends PeripheralDevice {
   /**
    * Atomic because getState and isConnecting may read it from any thread, while writes happen on
    * the looper thread.
    */
   final AtomicInteger state = new AtomicInteger();
   /**
    * Non-null while a connect is outstanding; cleared once its result is delivered, which is how
    * doConnect detects an operation already in progress.
    */
   ConnectCallback connectCallback;
   CancelCallback cancelCallback;
   /**
    * One-shot listener for a disconnect nobody asked for; cleared after it fires and on every
    * disconnect.
    */
   BleDeviceManager.ConnectCallback disconnectListener;
   Handler messageHandler;
   ResponseTracker tracker;

   //動作モード
   ErrorCodes.AuthenticationType mode = ErrorCodes.AuthenticationType.Authentication;

   /**
    * The driver may call back on any thread, so the change is posted as message 3 instead of
    * handled here; the third array element is read back and discarded in case 3.
    */
   private final OnMeasurementListener driverListener = new OnMeasurementListener() {
      @Override
      public final void onMeasurement(int oldState, int newState, ForwardingCallback errorInfo) {
         ConnectLog.enter();
         Object[] objs = new Object[] {oldState, newState, 1, errorInfo};
         messageHandler.sendMessage(messageHandler.obtainMessage(3, objs));
      }
   };

   /**
    * Holds the connector only weakly, so queued messages do not keep it alive; once it is
    * collected, remaining messages are ignored.
    */
   static final class ConnectorHandler extends Handler {
      private final WeakReference<DeviceConnector> connectorRef;
      public ConnectorHandler(DeviceConnector aConnector, Looper aLooper) {
         super(aLooper);
         connectorRef = new WeakReference<>(aConnector);
      }
      @Override
      public final void handleMessage(Message msg) {
         final DeviceConnector connector = connectorRef.get();
         if (connector == null) {
            return;
         }
         // Message codes: 0 connect, 1 cancel, 2 connect timeout, 3 driver state change, 4 store
         // disconnect listener, 5 swap driver.
         switch (msg.what) {
         case 0: {
            Object[] objs = (Object[]) msg.obj;
            connector.doConnect((ErrorCodes.AuthenticationType) objs[0], (String) objs[1],
                     ((Long) objs[2]).longValue(), (ConnectCallback) objs[3]);
            break;
         }
         case 1: {
            Object[] objs = (Object[]) msg.obj;
            connector.doCancelConnect((CancelCallback) objs[0]);
            break;
         }
         case 2: //timeout
            ConnectLog.enter(connector.uuid);
            ConnectLog.error("Connection timeout.");
            // Asks the driver to abort with the BLE timeout code. If the abort is accepted (empty
            // result), nothing is reported here and the outcome arrives later as a state change;
            // only a refused abort fails the connect callback with Timeout.
            ForwardingCallback temp = ((OhqDevice) connector.driver).
                  cancelConnect(new ForwardingCallback(OclResultCodes.BLE_CONNECT_TIMEOUT));
            if (!temp.isEmpty()) {
               connector.connectCallback.onResult(AccessLibException.createWlapi(ErrorCodes.OperationError.Timeout));
               connector.connectCallback = null;
            }
            break;
         case 3: {
            Object[] objs = (Object[]) msg.obj;
            int oldState = ((Integer) objs[0]).intValue();
            int newState = ((Integer) objs[1]).intValue();
            ((Integer) objs[2]).intValue();
            ForwardingCallback errorInfo = (ForwardingCallback) objs[3];

            ConnectLog.debug(connector.uuid + " oldState:" + oldState + " newState:" + newState);

            int newState2 = convertState(newState);
            // A repeated driver state is ignored, so callbacks fire once per real transition.
            if (connector.state.get() == newState2) {
               ConnectLog.debug(connector.uuid + " state not changed. state:" + newState2);
               break;
            }
            connector.state.set(newState2);

            // Only disconnected (0x02) and connected (0x08) settle callbacks; intermediate states
            // just update state.
            if ((0x02 == newState2) || (0x08 == newState2)) {
               AccessLibException result = AccessLibException.fromOclError(errorInfo);
               // Plain connect with no cancel requested: 0x08 reports success with null, and 0x02
               // reports the failure.
               if ((connector.connectCallback != null) && (connector.cancelCallback == null)) {
                  if (0x08 == newState2) {
                     ConnectLog.info(connector.uuid + "Connection succeed.");
                     connector.connectCallback.onResult(null);
                     connector.connectCallback = null;
                  } else if (0x02 == newState2) {
                     ConnectLog.error(connector.uuid + "Connection failed.");
                     if (result == null) {
                        result = AccessLibException.createWlapi(ErrorCodes.OperationError.Unknown);
                     }
                     // A BLE-domain ConnectTimeout is reported as the same Timeout error that the
                     // timer path uses.
                     if ("jp.co.ixdadex.healthcare.OCL.BLE".equals(result.domain) &&
                           ErrorCodes.ConnectionError.ConnectTimeout == result.code) {
                        result = AccessLibException.createWlapi(ErrorCodes.OperationError.Timeout);
                     }
                     connector.connectCallback.onResult(result);
                     connector.connectCallback = null;
                  }
                  // Settling the connect makes the pending timeout message pointless.
                  connector.messageHandler.removeMessages(2);
               } else if ((connector.connectCallback != null) && ((connector.cancelCallback != null) ||
                     connector.messageHandler.hasMessages(1))) {
                  if (0x08 == newState2) {
                     ConnectLog.info(connector.uuid + " Connection cancel processing.");
                  } else if (0x02 == newState2) {
                     ConnectLog.info(connector.uuid + " Connection canceled.");
                     connector.connectCallback.onResult(AccessLibException.createWlapi(ErrorCodes.OperationError.Canceled));
                     connector.connectCallback = null;
                     connector.cancelCallback.onResult(result);
                     connector.cancelCallback = null;
                  }
                  connector.messageHandler.removeMessages(2);
               } else if ((connector.connectCallback == null) && (connector.cancelCallback != null)) {
                  if ((0x02 == newState2)) {
                     ConnectLog.info(connector.uuid + " Disconnection succeed.");
                     connector.cancelCallback.onResult(result);
                     connector.cancelCallback = null;
                  }
               } else if ((connector.disconnectListener != null) && (0x02 == newState2)) {
                  ConnectLog.info(connector.uuid + " Did disconnection.");
                  connector.disconnectListener.onConnected(connector, result);
                  connector.disconnectListener = null;
               }
               // Every disconnect detaches from the driver and, when errorInfo and tracker.status
               // are present, sends one tracking record.
               if (0x02 == newState2) {
                  //disconnected
                  connector.disconnectListener = null;
                  ((OhqDevice) connector.driver).setMeasureListener((OnMeasurementListener) null);
                  //record the connection tracking data
                  ResponseTracker tracker = connector.tracker;
                  String peripheralUuid = connector.uuid;
                  String groupId = connector.groupIncludedGroupId;
                  ErrorCodes.AuthenticationType trackingMode = connector.mode;
                  ConnectLog.debug("Start");
                  // Both early returns leave tracker.status unreset and send nothing.
                  if (errorInfo == null) {
                     ConnectLog.error("errorInfo is null.");
                     return;
                  }
                  if (tracker.status == null) {
                     ConnectLog.error("mAcclibTrackingData is null.");
                     return;
                  }
                  // For example, group id "1A" gives "0x1A"; no group gives "undefined".
                  String groupValue = groupId == null ? "undefined" : "0x".concat(String.valueOf(groupId));
                  tracker.status.deviceId = groupValue;
                  StatusReport data = tracker.status;
                  List<String> keys = new ArrayList<>();
                  keys.add("bleCallCreateBondFlag");
                  keys.add("bleCallRemoveBondFlag");
                  Bundle bondParams = OhqBleDevice.getParameters(keys);
                  // Stored as the two bond flags joined by a comma, for example "true,false".
                  data.tttf = bondParams.getBoolean("bleCallCreateBondFlag") + ","
                        + bondParams.getBoolean("bleCallRemoveBondFlag");
                  tracker.status.connectionMode = trackingMode == ErrorCodes.AuthenticationType.Registration
                        ? "Pairing" : "Normal";
                  tracker.status.deviceState = ResponseTracker.formatPair(connector.localName);
                  if (result == null) {
                     tracker.status.errorCode = "Success";
                  } else {
                     // Failure is recorded as domain and code joined by a colon; null result means
                     // success.
                     tracker.status.errorCode = result.domain + ":" + result.code;
                  }
                  errorInfo.attach(tracker.status.toPacket(), "accesslib");
                  errorInfo.canHandle("ohq-mat-comm-tracking", "ds_TENS", "tbl_TENS", 20);
                  errorInfo.sendBigQuery("ohq-mat-comm-tracking", "ds_TENS", "tbl_TENS",
                        "YOUR_CREDENTIAL_ID", "YOUR_CREDENTIAL_SECRET");
                  // Cleared so the next connection session starts with an empty record.
                  tracker.status.reset();
                  ConnectLog.debug("End");
               }
            }
            break;
         }
         case 4:
            connector.storeDisconnectListener((BleDeviceManager.ConnectCallback) msg.obj);
            break;
         case 5:
            connector.replaceDriver(msg.obj);
            break;
         default:
            ConnectLog.debug("unknown msg " + msg.what);
            break;
         }
      }
   }

   private DeviceConnector() {
   }

   /**
    * Returns null when either argument is null, when copying the peripheral fails or when no
    * driver results; otherwise the initial state comes from the driver's current status.
    */
   public static DeviceConnector create(PeripheralDevice peripheral, Looper aLooper) {
      DeviceConnector connector;
      ConnectLog.enter();
      if (peripheral == null) {
         ConnectLog.error("aPeripheral cannot be null");
         return null;
      }
      if (aLooper == null) {
         ConnectLog.error("aLooper cannot be null");
         return null;
      }
      connector = new DeviceConnector();
      if (connector.copy(peripheral) == null) {
         ConnectLog.error("initWithPeripheral failed.");
         return null;
      } else if (connector.driver == null) {
         ConnectLog.error("driver cannot be null");
         return null;
      } else {
          OhqDevice driver = (OhqDevice) connector.driver;
          connector.messageHandler = new ConnectorHandler(connector, aLooper);
          connector.state.set(convertState(driver.getStatus()));
          connector.connectCallback = null;
          connector.cancelCallback = null;
          connector.disconnectListener = null;
          connector.tracker = new ResponseTracker();
          ConnectLog.info("Init connector. " + peripheral.uuid);
          return connector;
      }
   }

   /**
    * The hash must be 32 hex characters, which hexToBytes turns into the pairing PIN bytes. The
    * timeout is in seconds and 0 means no timer. Argument errors throw on the caller's thread;
    * operation errors arrive through callback.
    */
   public final void connect2(ErrorCodes.AuthenticationType aMode, String aHashIDHexString,
         long aTimeoutInterval, ConnectCallback callback) {
      ConnectLog.enter(this.uuid);
      if (aMode == null) {
         ConnectLog.error("aMode cannot be null");
         throw new IllegalArgumentException("aMode cannot be null");
      }
      if (aHashIDHexString == null) {
         ConnectLog.error("aHashIDHexString cannot be null");
         throw new IllegalArgumentException("aHashIDHexString cannot be null");
      }
      if ((32 != aHashIDHexString.length()) || (!HexUtils.isHex(aHashIDHexString))) {
         ConnectLog.error("aHashIDHexString must be a hexadecimal string of 32 characters");
         throw new IllegalArgumentException("aHashIDHexString must be a hexadecimal string of 32 characters");
      }
      if (0 > aTimeoutInterval) {
         ConnectLog.error("aTimeoutInterval cannot be negative value");
         throw new IllegalArgumentException("aTimeoutInterval cannot be negative value");
      }
      // On the looper thread it runs immediately; elsewhere it is queued so state and callbacks
      // are only touched on that thread.
      if (Thread.currentThread() == messageHandler.getLooper().getThread()) {
         doConnect(aMode, aHashIDHexString, aTimeoutInterval, callback);
      } else {
         Object[] objs = new Object[] {aMode, aHashIDHexString, Long.valueOf(aTimeoutInterval), callback};
         messageHandler.sendMessage(messageHandler.obtainMessage(0, objs));
      }
   }

   /**
    * Dispatches like connect2; the callback fires once the driver reports disconnected or when the
    * request is refused.
    */
   public final void cancelConnect(CancelCallback callback) {
      ConnectLog.enter();
      if (Thread.currentThread() == messageHandler.getLooper().getThread()) {
         doCancelConnect(callback);
      } else {
         Object[] objs = new Object[] {callback};
         messageHandler.sendMessage(messageHandler.obtainMessage(1, objs));
      }
   }

   public final int getState() {
      ConnectLog.info(uuid + " " + String.format("0x%02x", Integer.valueOf(state.get())));
      return state.get();
   }

   public final void setDisconnectListener(BleDeviceManager.ConnectCallback listener) {
      ConnectLog.enter(uuid);
      if (Thread.currentThread() == messageHandler.getLooper().getThread()) {
         storeDisconnectListener(listener);
      } else {
         // Queued as message 4 so the listener is stored in order with state-change messages.
         messageHandler.sendMessage(Message.obtain(messageHandler, 4, listener));
      }
   }

   public final void setDriver(Object newDriver) {
      ConnectLog.enter(uuid);
      if (Thread.currentThread() == messageHandler.getLooper().getThread()) {
         replaceDriver(newDriver);
      } else {
         // Queued as message 5; replaceDriver may still ignore it depending on state at that time.
         messageHandler.sendMessage(Message.obtain(messageHandler, 5, newDriver));
      }
   }

   public final ResponseTracker getTracker() {
      ConnectLog.enter(uuid);
      return tracker;
   }

   public interface ConnectCallback {
      void onResult(AccessLibException error);
   }

   public interface CancelCallback {
      void onResult(AccessLibException error);
   }

   final boolean isConnecting() {
      ConnectLog.enter(uuid);
      // A connect still queued as message 0 counts as connecting even before doConnect has set
      // 0x04.
      boolean ret = (messageHandler.hasMessages(0) || (4 == getState()));
      ConnectLog.debug(String.valueOf(ret));
      return ret;
   }

   /**
    * Refuses while another connect or a cancel is pending, or when already connected. Each refusal
    * is reported through callback, which is therefore expected to be non-null.
    */
   final void doConnect(ErrorCodes.AuthenticationType aMode, String aHashIDHexString,
            long aTimeoutInterval, ConnectCallback callback) {
      ConnectLog.enter(uuid + " aMode:" + aMode + " aTimeoutInterval:" + aTimeoutInterval);
      if (null != connectCallback) {
         ConnectLog.error("Operation already in progress.");
         callback.onResult(AccessLibException.createWlapi(ErrorCodes.OperationError.InvalidOperation));
         return;
      }
      if (null != cancelCallback) {
         ConnectLog.error("Operation canceled by other operation.");
         callback.onResult(AccessLibException.createWlapiWithMessage(
               ErrorCodes.OperationError.InvalidOperation, "Operation canceled by other operation."));
         return;
      }
      if (0x08 == state.get()) {
         ConnectLog.error("Already connected.");
         callback.onResult(AccessLibException.createWlapiWithMessage(ErrorCodes.OperationError.InvalidOperation,
                  "Already connected."));
         return;
      }
      //connect
      byte[] pairingPinCode = HexUtils.hexToBytes(aHashIDHexString);
      OhqDevice driver = (OhqDevice) this.driver;
      Bundle param = new Bundle();
      // Driver tuning values (presumably milliseconds) are handed to the driver before connecting.
      param.putInt("bleFirstConnectionWaitTimeOut", 1000);
      param.putBoolean("bleDuplicateConnection", true);
      param.putInt("bleDiscoverServiceTimeout", 7000);

      ((OhqBleDevice) driver).toResult(param);
      // Listener is attached before connect so no state change is missed. Because it posts, any
      // change raised during connect is handled only after state and connectCallback are set
      // below.
      driver.setMeasureListener(driverListener);
      ConnectLog.debug(uuid + " OHQDriver#connect() call.");
      ForwardingCallback temp = driver.connect(aMode.value, pairingPinCode);
      if (!temp.isEmpty()) {
         ConnectLog.error(uuid + " OHQDriver#connect() failed.");
         callback.onResult(AccessLibException.fromOclError(temp));
      } else {
         ConnectLog.debug(uuid + " OHQDriver#connect() called.");
         mode = aMode;
         state.set(0x04);
         this.connectCallback = callback;
         if (aTimeoutInterval > 0) {
            // round the timeout up to a multiple of 5 seconds
            long mod = aTimeoutInterval % 5;
            if (mod > 0) {
               aTimeoutInterval += 5 - mod;
            }
            ConnectLog.debug(uuid + "Connect time : " + aTimeoutInterval + " sec");
            messageHandler.sendMessageDelayed(messageHandler.obtainMessage(2), 1000 * aTimeoutInterval);
         }
      }
   }

   /**
    * Refuses when a cancel is pending or state is already 0x02 or 0x10. Otherwise it asks the
    * driver to cancel, marks state 0x10 and waits for message 3 with 0x02 to deliver the result.
    */
   final void doCancelConnect(CancelCallback callback) {
      ForwardingCallback results;
      ConnectLog.enter(uuid);
      if (cancelCallback != null) {
         ConnectLog.error("Operation already in progress.");
         callback.onResult(AccessLibException.createWlapi(ErrorCodes.OperationError.InvalidOperation));
      } else if ((0x02 == state.get()) || (0x10 == state.get())) {
         ConnectLog.error("Already disconnected.");
         callback.onResult(AccessLibException.createWlapiWithMessage(ErrorCodes.OperationError.InvalidOperation,
                  "Already disconnected."));
      } else {
         OhqDevice driver = (OhqDevice) this.driver;
         ConnectLog.debug(uuid + " OHQDriver#connectCancel() call.");
         results = driver.cancelConnect((ForwardingCallback)null);
         if (!results.isEmpty()) {
            ConnectLog.error(uuid + " OHQDriver#connectCancel() failed.");
            callback.onResult(AccessLibException.fromOclError(results));
         } else {
            ConnectLog.debug(uuid + " OHQDriver#connectCancel() called.");
            state.set(0x10);
            cancelCallback = callback;
         }
      }
   }

   final void storeDisconnectListener(BleDeviceManager.ConnectCallback listener) {
      ConnectLog.enter(uuid);
      this.disconnectListener = listener;
   }

   /**
    * The driver is swapped only when idle: no pending connect or cancel and state not 0x04, 0x08
    * or 0x10. Then state is resynced from the new driver's status; every rejection is only logged.
    */
   final void replaceDriver(Object newDriver) {
      ConnectLog.enter(uuid);
      if (newDriver == null) {
         ConnectLog.error("newDriver cannot be null");
      }
      else if (null != connectCallback) {
         ConnectLog.debug("Operation already in progress.");
      } else if (null != cancelCallback) {
         ConnectLog.debug("Operation canceled by other operation.");
      } else {
          int state2 = state.get();
          if (0x08 == state2 || 0x04 == state2 || 0x10 == state2) {
              ConnectLog.debug("Already connected.");
          } else {
              driver = newDriver;
              OhqDevice ohqDriver = (OhqDevice) driver;
              state.set(convertState(ohqDriver.getStatus()));
          }
      }
   }

   /**
    * Maps driver status to single-bit codes: 3 to 0x08, 2 to 0x04, 4 to 0x10, 0 or 1 to 0x02, and
    * anything else to 0x01. Each result fits the low byte that ConnectorRegistry.getAllConnectors
    * accepts.
    */
   static int convertState(int from) {
      int result;

      switch (from) {
         case 3:
            result = 0x08;
            break;
         case 2:
            result = 0x04;
            break;
         case 4:
            result = 0x10;
            break;
         case 0:
         case 1:
            result = 0x02;
            break;
         default:
            result = 0x01;
            break;
      }
      ConnectLog.debug("convert state:" + String.format("0x%02x", result));
      return result;
   }

}
