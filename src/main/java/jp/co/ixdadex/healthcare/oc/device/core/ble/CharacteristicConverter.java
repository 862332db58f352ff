/*
 * Builds a CharacteristicConverter holding a CharacteristicInfo; convert is the only way to create
 * one and calls FileLogger.init on every path.
 */
package jp.co.ixdadex.healthcare.oc.device.core.ble;

import jp.co.ixdadex.healthcare.communicationlibrary.ble.CharacteristicInfo;
import jp.co.ixdadex.healthcare.communicationlibrary.util.FileLogger;

/**
 * characteristic変換<br>
 * 
 * characteristic変換を行うためのクラスです.<br>
 */
public class CharacteristicConverter {

    /** ログ出力用TAG */
    private static final String logTag = "a";

    /** 変換元キャラクタリスティック */
    private CharacteristicInfo characteristic = null;
    
    /**
     * コンストラクタ<br>
     * 
     * @param characteristic 変換元キャラクタリスティック
     */
    private CharacteristicConverter(CharacteristicInfo characteristic) {
        this.characteristic = characteristic;
    }

    /**
     * インスタンスを生成します。<br>
     * 
     * @param characteristic 変換元キャラクタリスティック
     * @return CharacteristicConverter（引数がnullの場合はnull）
     */
    public static CharacteristicConverter convert(CharacteristicInfo characteristic) {
        // init runs before the null check and once more on whichever path follows, so every call
        // reaches it twice.
        FileLogger.init();
        
        if(characteristic == null) {
            FileLogger.init();
            return null;
        }
        
        FileLogger.init();
        // The instance keeps the same CharacteristicInfo reference it was given.
        return new CharacteristicConverter(characteristic);
        
    }
    
}
