/*
 * Wraps a GattCommunicator, pulling its BluetoothDevice out by reflection, and holds a
 * BleResultListener that reacts to GATT results. Each callback of that listener checks one
 * listener field and, when it is set, converts the reported characteristic or descriptor and wraps
 * the accompanying FlagNode in a ForwardingCallback. Instances come only from wrap, since the
 * constructor is private.
 */
package jp.co.ixdadex.healthcare.oc.device.core.ble;

import android.bluetooth.BluetoothDevice;

import jp.co.ixdadex.healthcare.communicationlibrary.ble.CharacteristicInfo;
import jp.co.ixdadex.healthcare.communicationlibrary.ble.DescriptorInfo;
import jp.co.ixdadex.healthcare.communicationlibrary.ble.GattCommunicator;
import jp.co.ixdadex.healthcare.communicationlibrary.ble.listener.BleResultListener;
import jp.co.ixdadex.healthcare.communicationlibrary.util.FlagNode;

import java.lang.reflect.Field;

/**
 * GattCommunicatorのアダプタ<br>
 * 
 * ライブラリのデバイスから{@link BluetoothDevice}を取り出して保持します.<br>
 */
public class BluetoothDeviceAdapter {

    /** ログ出力用TAG */
    private static final String logTag = "c";

    /** 変換元Device */
    private GattCommunicator libraryDevice;

    /** 変換先Device */
    private BluetoothDevice bluetoothDevice;
    /**
     * Each listener gates one callback in callbackAdapter: read with onSetNotificationResult,
     * changed with onCharacteristicChanged, write with onWriteCharacteristicResult; while a field
     * is null, its callback does nothing.
     */
    private CharacteristicReadListener characteristicReadListener = null;
    private CharacteristicChangedListener characteristicChangedListener = null;
    private CharacteristicWriteListener characteristicWriteListener = null;
    /**
     * The descriptor write listener gates onWriteDescriptorResult and the descriptor read listener
     * gates onDescriptorChanged.
     */
    private DescriptorWriteListener descriptorWriteListener = null;
    private DescriptorReadListener descriptorReadListener = null;
    /**
     * コンストラクタ<br>
     * 
     * リフレクションでライブラリのデバイスが保持するBluetoothDeviceを取得します<br>
     * 
     * @param device 変換元Device
     */
    private BluetoothDeviceAdapter(GattCommunicator device) {
        // Stored before reflection, so it is kept even when the lookup below fails and
        // bluetoothDevice stays null.
        this.libraryDevice = device;
        try {
            // getDeclaredField searches only the runtime class of device, not its superclasses, so
            // a subclass of GattCommunicator that inherits device would not be found.
            Field field = device.getClass().getDeclaredField("device");
            // Access is opened so that get can read the field, and closed again after a successful
            // read.
            field.setAccessible(true);
            Object object = field.get(device);
            field.setAccessible(false);
            // A value of another type raises ClassCastException, which none of the handlers below
            // catches, so it reaches the caller of wrap.
            this.bluetoothDevice = (BluetoothDevice)object;
        }catch (NoSuchFieldException e) {
            // 取得できない場合は何もしない
        }catch (IllegalAccessException e) {
            // 取得できない場合は何もしない
        }catch (IllegalArgumentException e) {
            // 取得できない場合は何もしない
        }
    }

    /**
     * インスタンスを生成します。<br>
     * 
     * @param libraryDevice 変換元Device
     * @return BluetoothDeviceAdapter（引数がnullの場合はnull）
     */
    public static BluetoothDeviceAdapter wrap(GattCommunicator libraryDevice) {
        // Null input yields null rather than an adapter, so callers must check the result.
        if(libraryDevice == null) {
            return null;
        }else {
            return new BluetoothDeviceAdapter(libraryDevice);
        }
    }

    /**
     * The listener reads the listener fields at the time of each event, so a field set later takes
     * effect on the next event.
     */
    private BleResultListener callbackAdapter = new BleResultListener() {
        @Override
        public final void onSetNotificationResult(CharacteristicInfo characteristicInfo, FlagNode flagNode) {
            if(characteristicReadListener != null) {
                CharacteristicReadListener listener = characteristicReadListener;
                // convert returns null for a null characteristic and ForwardingCallback.wrap
                // returns null for a null node, so null values from the library pass through
                // without an exception.
                CharacteristicConverter.convert(characteristicInfo);
                ForwardingCallback.wrap(flagNode);
            }
        }

        @Override
        public final void onCharacteristicChanged(CharacteristicInfo characteristicInfo, byte[] bytes, FlagNode flagNode) {
            if(characteristicChangedListener != null) {
                CharacteristicChangedListener listener = characteristicChangedListener;
                CharacteristicConverter.convert(characteristicInfo);
                ForwardingCallback.wrap(flagNode);
            }
        }

        @Override
        public final void onWriteCharacteristicResult(CharacteristicInfo characteristicInfo, FlagNode flagNode) {
            if(characteristicWriteListener != null) {
                CharacteristicWriteListener listener = characteristicWriteListener;
                CharacteristicConverter.convert(characteristicInfo);
                ForwardingCallback.wrap(flagNode);
            }
        }

        @Override
        public final void onDescriptorChanged(DescriptorInfo descriptorInfo, byte[] bytes, FlagNode flagNode) {
            if(descriptorReadListener != null) {
                DescriptorReadListener listener = descriptorReadListener;
                // Descriptor events go through ValueConverter instead of CharacteristicConverter,
                // with the same null handling.
                ValueConverter.convert(descriptorInfo);
                ForwardingCallback.wrap(flagNode);
            }
        }

        @Override
        public final void onWriteDescriptorResult(DescriptorInfo descriptorInfo, FlagNode flagNode) {
            if(descriptorWriteListener != null) {
                DescriptorWriteListener listener = descriptorWriteListener;
                ValueConverter.convert(descriptorInfo);
                ForwardingCallback.wrap(flagNode);
            }
        }
    };
}
