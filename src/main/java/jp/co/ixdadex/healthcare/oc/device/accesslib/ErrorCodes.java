package jp.co.ixdadex.healthcare.oc.device.accesslib;

/**
 * SDKが内部で保持するエラーコードです。<br>
 * 外部のライブラリからも参照できるようにこのスコープとしています。<br>
 *
 */
public final class ErrorCodes {

    /**
     * 接続時のエラーを示す列挙値です
     *
     */
    public static enum ConnectionError {
        /** エラー発生 */
        Unknown,
        /** BLE未サポート端末 */
        NoneBluetooth,
        /** Bluetooth OFF */
        BluetoothOff,
        /** 呼出タイミング不正エラー */
        IllegalCall,
        /** パラメータエラー */
        IllegalArgument,
        /** 切断 */
        Disconnected,
        /** 同一Peripheralに接続済み */
        ConnectDuplication,
        /** BLE認証エラー */
        WLAuthenticationFailed,
        /** BLE認証拒否 */
        WLAuthenticationRejected,
        /** BLE認証エラー(Hardwareエラー) */
        WLAuthenticationHardError,
        /** 暗号化がユーザによりキャンセルされた */
        WLEncryptionUserCancelled,
        /** 平文での通信 */
        WLPlainDataCommunication,
        /** スキャンの停止 */
        StopScan,
        /** 内部エラー発生 */
        Internal,
        /** デバイス検索タイムアウト */
        ScanTimeout,
        /** GATT接続タイムアウト */
        ConnectTimeout,
        /** 通信準備タイムアウト */
        PrepareCommunicationTimeout,
        /** システム通信タイムアウト */
        SystemCommunicationTimeout,
        /** サービス検出タイムアウト */
        DiscoverServicesTimeout,
        /** 必要なサービスが取得できない */
        ShortageServices,
        /** GATTコールバックエラー */
        GattCallbackError,
        /** キャラクタリスティックのプロパティが一致しない */
        GattPropertyNotMatch
    }
    
    /**
     * 操作時のエラーです
     *
     */
    public static enum OperationError {
        /** エラー発生 */
        Unknown,
        /** タイムアウト */
        Timeout,
        /** キャンセルされた */
        Canceled,
        /** パラメータエラー */
        InvalidParameter,
        /** オペレーションエラー */
        InvalidOperation,
        /** Bluetooth動作エラー */
        BluetoothNotWork,
        /** 周辺に機器がみつからない */
        PeripheralNotFound,
        /** 周辺の機器と通信できない */
        PeripheralDisconnected,
        /** 操作対象の機器でない */
        InvalidPeripheral,
        /** 送受信の競合 */
        CommunicationBusy,
        /** 不正な受信データ */
        InvalidDataReceived,
    }
    
    /**
     * Has a single constant, so every GenericError is Unknown.
     */
    public static enum GenericError {
        /** エラー発生 */
        Unknown,
    };
    
    /** GATTエラーコード */
    public static enum GattError {
        /** connection congested */
        GattConnectionCongested,
        /** Gatt failure */
        GattFailure,
        /** Insufficient authentication */
        GattInsufficientAuthentication,
        /** Insufficient encryption */
        GattInsufficientEncryption,
        /** Invalid attribute length */
        GattInvalidAttributeLength,
        /** Invalid offset */
        GattInvalidOffset,
        /** Read not permitted */
        GattReadNotPermitted,
        /** Request not supported */
        GattRequestNotSupported,
        /** Write not permitted */
        GattWriteNotPermitted,
        /** Undefined*/
        GattUndefined
    }
    
    /** 転送エラーのエラーコード */
    public static enum TransferError {
        /** エラー発生 */
        Unknown,
        /** データサイズ超過 */
        DataSizeTooLong,
        /** BCCエラー */
        InvalidBcc,
        /** フレーム長エラー */
        FrameLength,
        /** 送受信の競合 */
        CommunicationBusy,
        /** パラメータエラー　 */
        IllegalArgument,
        /** 機器の異常 */
        EquipmentFault,
        /** 通信エラー */
        CommunicationFault,
        /** 内部エラー */
        Internal
    }
    
    /** プロトコルエラーのエラーコード */
    public static enum ProtocolError {
        /** エラー発生 */
        Unknown,

        BccError,
        /** プロトコルエラー */
        ProtocolError,
        /**コマンドコードエラー*/
        CommandCodeError,
        /** コマンドフォーマットエラー */
        CommandFormatError,
        /** メモリアクセスエラー */
        MemoryAccessError,
        /** データ不一致エラー */
        DataMismatchError,

        GetProductIndexNoReceivedError,
        /** ファームウェアアドレスエラー */
        FirmWareAddressingError,

        BlockSizeError,

        FirmWareWriteError,
        /** 書き込みブロックサイズエラー */
        FirmWareWriteBlockSizeError,
        /** 書き込みブロック番号エラー */
        FirmWareWriteBlockNoError,
        /** タスク実行中 */
        TaskRunningError,
        /** 終了要求待ちでない */
        TaskNoRequestWaitingWhenFinishedError,
        /** キャンセル要求待ちでない */
        TaskNoRequestWaitingWhenCancelError,
        /** データ転送実行中要求不可 */
        TaskCanNotRunWithDataTransferError,
        /** タスクキャンセルエラー */
        TaskCancelError,
        /** タスクコード不明エラー */
        InvalidTaskCodeError,
        /** タスク実行済みエラー */
        TaskIsAlreadyRunningError,
    };

    /**
     * Bluetooth電源状態
     *
     */
    public static enum PowerState {
        /** 不明 */
        Unknown(0),
        /** OFF */
        Off(1),
        /** ON */
        On(2),
        /**
         * This lone semicolon ends the constant list so that the field and constructor can follow.
         */
        ;

        /** コード */
        private final int value;

        /**
         * コンストラクタ
         * @param code Bluetooth電源状態
         */
        private PowerState(int code) {
            // Each constant carries a fixed code: Unknown 0, Off 1, On 2.
            this.value = code;
        }

        /**
         * Bluetooth電源状態を取得します。
         * @param code 取得するBluetooth電源状態
         * @return Bluetooth電源状態
         */
        static PowerState fromValue(int code) {
            // Linear scan over values(). Each call allocates a fresh array, which costs little
            // with three constants.
            for (PowerState x : PowerState.values()) {
                if (code == x.value)
                    return x;
            }
            // Any code other than 0, 1 or 2 throws IllegalArgumentException with no message. There
            // is no fallback to Unknown.
            throw new IllegalArgumentException();
        }
    }

    /**
     * 認証タイプ<br>
     *
     */
    public static enum AuthenticationType {
        /** 登録 */
        Registration(0),
        /** 認証 */
        Authentication(1)
        ;

        /** コード */
        final int value;

        /**
         * コンストラクタ
         * @param authenticationType 認証タイプ
         */
        private AuthenticationType(int authenticationType) {
            // value is package-private and read directly. This enum has no lookup from a code back
            // to a constant.
            this.value = authenticationType;
        }
    }

}
