/*
 * Builds a ValueConverter holding a DescriptorInfo in the same way CharacteristicConverter handles
 * characteristics; convert returns null for null input and calls FileLogger.init on every path.
 */
package jp.co.ixdadex.healthcare.oc.device.core.ble;

import jp.co.ixdadex.healthcare.communicationlibrary.ble.DescriptorInfo;
import jp.co.ixdadex.healthcare.communicationlibrary.util.FileLogger;

/**
 * descriptor変換<br>
 * 
 * descriptor変換を行うためのクラスです.<br>
 */
public class ValueConverter {

    /** ログ出力用TAG */
    private static final String logTag = "b";

    /** 変換元デスクリプタ */
    private DescriptorInfo descriptor = null;
    
    /**
     * コンストラクタ<br>
     * 
     * @param descriptor 変換元デスクリプタ
     */
    private ValueConverter(DescriptorInfo descriptor) {
        this.descriptor = descriptor;
    }

    /**
     * インスタンスを生成します。<br>
     * 
     * @param descriptor 変換元デスクリプタ
     * @return ValueConverter（引数がnullの場合はnull）
     */
    public static ValueConverter convert(DescriptorInfo descriptor) {
        // init runs twice per call, once here and once on the path taken.
        FileLogger.init();
        
        if(descriptor == null) {
            FileLogger.init();
            return null;
        }
        
        FileLogger.init();
        return new ValueConverter(descriptor);
        
    }
    
}
