/*
 * Tracks the state of a connected device from status responses and keeps a local per-second
 * countdown in step with the device's remaining time. handleStatusResponse first copies status
 * into lastStatus, then decodes an 11-byte payload into status. It then corrects the countdown
 * against the device value and starts or stops the countdown according to the operation state; the
 * query methods read status and lastStatus. The countdown and the one-shot timeout each run on
 * their own single-thread scheduled executor, guarded by one static lock. Both report through the
 * DeviceListener, which must be set before a countdown tick or a correction runs. The nested enums
 * map protocol byte codes to values, with Unknown for any unmatched code.
 */
package jp.co.ixdadex.healthcare.tensohj.settings;

import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.co.ixdadex.healthcare.tensohj.dialog.AppUtils;
import jp.co.ixdadex.healthcare.tensohj.dialog.Logger;

public final class DeviceController {
    /**
     * ステータス情報を格納する内部クラス.
     */
    static final class StatusHolder {

        /** デバイスの運転状態.*/
        OperationState operationState = OperationState.Unknown;
        /**
         * The (byte) 255 cast wraps to -1, so each of these byte fields starts at -1.
         */
        byte intensityValue = (byte) 255 ;
        byte intensityLevel = (byte) 255 ;
        byte powerCode = (byte) 255 ;
        byte switchCode = (byte) 255 ;
        byte powerStateCode = (byte) 255 ;
        /**
         * The byte cast happens before widening, so this short and the int below also start at -1,
         * not 255.
         */
        short remainingMinutes = (byte) 255 ;
        int countDown = (byte) 255 ;
        /** 施療コース.*/
        TreatmentType treatmentType = TreatmentType.Unknown;
        byte pairedValue = -1;
        /** 終了理由.*/
        EndReason endReason = EndReason.Unknown;
        byte bodyPart = (byte) 255 ;
        byte startIntensity = (byte) 255 ;
        byte maxIntensity = (byte) 255 ;
        byte setMinutes = (byte) 255 ;
        /** 施療開始時に送った検証ID.*/
        int verificationId = 0xFFFF;
        /** 機器エラー.*/
        DeviceError deviceError = DeviceError.Unknown;

    }

    /** デバイス状態が変わった時のイベントリスナー. */
    DeviceListener listener;

    /**
     * 終了理由.
     */
    public enum EndReason {
        /**
         * 正常終了.
         */
        Completed ((byte) 0),

        /**
         * パッドとれ.
         */
        PadDislodged ((byte) 1),

        /**
         * 本体OFF.
         */
        PowerOff ((byte) 2),

        /**
         * 電池残量無し.
         */
        LowBattery ((byte) 3),

        /**
         * 自動OFF.
         */
        AutoOff ((byte) 4),

        /**
         * 充電開始.
         */
        Charging ((byte) 5),

        /**
         * 不明.
         */
        Unknown ((byte) (-1));

        /** データコード値. */
        public byte code;

        /** コンストラクタ.
         *
         * @param value データコード値
         */
        EndReason(final byte value) {
            this.code = value;
        }

        /**
         * CODE値から対応する列挙値を返す.
         *
         * @param value コード値
         * @return 引数に対応する列挙値
         */
        static EndReason fromCode(final byte value) {
            // Scans values in declaration order and returns the first whose code matches; an
            // unmatched byte falls back to Unknown, e.g. fromCode((byte) 7) gives Unknown, and
            // (byte) 0xFF also gives Unknown because its code is -1.
            EndReason reason = Unknown;
            for (EndReason v : EndReason.values()) {
                if (v.code == value) {
                    reason = v;
                    break;
                }
            }
            return reason;
        }
    }

    /**
     * 機器エラー.
     */
    public enum DeviceError {
        /**
         * エラーなし.
         */
        None ((byte) 0),

        /**
         * 不明.
         */
        Unknown ((byte) (-1));

        /** データコード値. */
        public byte code;

        /** コンストラクタ.
         *
         * @param value データコード値
         */
        DeviceError(final byte value) {
            this.code = value;
        }

        /**
         * CODE値から対応する列挙値を返す.
         *
         * @param value コード値
         * @return 引数に対応する列挙値
         */
        static DeviceError fromCode(final byte value) {
            // Only code 0 maps to None; every other byte yields Unknown.
            DeviceError error = Unknown;
            for (DeviceError v : DeviceError.values()) {
                if (v.code == value) {
                    error = v;
                    break;
                }
            }
            return error;
        }
    }

    /**
     * スイッチ状態.
     */
    public enum SwitchState {

        /**
         * オフ.
         */
        Off ((byte) 0),
        /**
         * オン.
         */
        On ((byte) 1),
        /**
         * 不明状態.
         */
        Unknown ((byte) (-1));

        /** データコード値. */
        byte code;

        /**コンストラクタ.
         *
         * @param value データコード値
         */
        SwitchState(final byte value) {
            this.code = value;
        }

        /**
         * CODE値から対応する列挙値を返す.
         *
         * @param value コード値
         * @return 引数に対応する列挙値
         */
        static SwitchState fromCode(final byte value) {
            // For example, 1 gives On and 2 gives Unknown.
            SwitchState switchState = Unknown;
            for (SwitchState v : SwitchState.values()) {
                if (v.code == value) {
                    switchState = v;
                    break;
                }
            }
            return switchState;
        }
    }

    /**
     * 電源状態.
     */
    public enum PowerState {

        /**
         * 電源Off状態.
         */
        Off ((byte) 0),
        /**
         * 電源On状態.
         */
        On ((byte) 1),
        /**
         * 不定状態.
         */
        Indefinite ((byte) 2),
        /**
         * Unknown 不明な電源状態.
         */
        Unknown ((byte) (-1));

        /** データコード値. */
        byte code;

        /** コンストラクタ.
         *
         * @param value データコード値
         */
        PowerState(final byte value) {
            this.code = value;
        }

        /**
         * CODE値から対応する列挙値を返す.
         *
         * @param value コード値
         * @return 引数に対応する列挙値
         */
        static PowerState fromCode(final byte value) {
            // Indefinite (2) is decoded, but handleStatusResponse does not store it and keeps the
            // previous power state instead.
            PowerState state = Unknown;
            for (PowerState v : PowerState.values()) {
                if (v.code == value) {
                    state = v;
                    break;
                }
            }
            return state;
        }
    }

    /**
     * 強さレベル.
     */
    public enum IntensityLevel {
        /**
         * 弱い強さ.
         */
        Low ((byte) 0),
        /**
         * 中程度の強さ.
         */
        Mid ((byte) 1),
        /**
         * 強い強さ.
         */
        Full ((byte) 2),
        /**
         * 不明な強さ.
         */
        Unknown ((byte) (-1));

        /** データコード値. */
        byte code;

        /** コンストラクタ.
         *
         * @param value データコード値
         */
        IntensityLevel(final byte value) {
            this.code = value;
        }

        /**
         * CODE値から対応する列挙値を返す.
         *
         * @param value コード値
         * @return 引数に対応する列挙値
         */
        static IntensityLevel fromCode(final byte value) {
            // Codes 0 to 2 map to Low, Mid and Full; any other code gives Unknown.
            IntensityLevel intensityLevel = Unknown;
            for (IntensityLevel v : IntensityLevel.values()) {
                if (v.code == value) {
                    intensityLevel = v;
                    break;
                }
            }
            return intensityLevel;
        }
    }

    /**
     * 施療コースタイプ.
     */
    public enum TreatmentType {
        /**
         * もみ.
         */
        Knead ((byte) 0),
        /**
         * 腰.
         */
        LowerBack ((byte) 1),
        /**
         * 肩.
         */
        Shoulder ((byte) 2),
        /**
         * 関節.
         */
        Joint ((byte) 3),
        /**
         * 一定.
         */
        Steady ((byte) 4),
        /**
         * 鍼のような刺激.
         */
        AcupunctureLike ((byte) 5),
        /**
         * 腕.
         */
        Arm ((byte) 6),
        /**
         * 足.
         */
        Leg ((byte) 7),
        /**
         * たたき.
         */
        Tap ((byte) 8),
        /**
         * 微弱電流.
         */
        Microcurrent ((byte) 9),
        /**
         * 不明なコースタイプ値.
         */
        Unknown ((byte) (-1));

        /** データコード値. */
        public byte code;

        /** コンストラクタ.
         *
         * @param value データコード値
         */
        TreatmentType(final byte value) {
            this.code = value;
        }

        /**
         * CODE値から対応する列挙値を返す.
         *
         * @param value コード値
         * @return 引数に対応する列挙値
         */
        static TreatmentType fromCode(final byte value) {
            // Codes 0 to 9 cover the courses; anything else gives Unknown.
            TreatmentType treatmentType = Unknown;
            for (TreatmentType v : TreatmentType.values()) {
                if (v.code == value) {
                    treatmentType = v;
                    break;
                }
            }
            return treatmentType;
        }
    }

    /**
     * 運転状態.
     */
    public enum OperationState {

        /**
         * 待機状態.
         */
        Standby ((byte) 0),

        /**
         * 実行中状態.
         */
        Running ((byte) 1),

        /**
         * 一時停止中状態.
         */
        Paused ((byte) 2),

        /**
         * ミュート中状態.
         */
        Mute ((byte) 3),

        /**
         * 微弱電流実行中.
         */
        MicroCurrentRunning ((byte) 4),

        /**
         * 微弱電流一時停止中.
         */
        MicroCurrentPaused ((byte) 5),

        /**
         * 不明な状態.
         */
        Unknown ((byte) (-1));

        /** データコード値. */
        public byte code;

        /**
         * コンストラクタ.
         *
         * @param value データコード値
         */
        OperationState(final byte value) {
            this.code = value;
        }

        /**
         * CODE値から対応する列挙値を返す.
         *
         * @param value コード値
         * @return 引数に対応する列挙値
         */
        static OperationState fromCode(final byte value) {
            // Codes 0 to 5 map to known states; an unmatched code gives Unknown, which makes
            // applyOperationState log an error.
            OperationState deviceState = Unknown;
            for (OperationState v : OperationState.values()) {
                if (v.code == value) {
                    deviceState = v;
                    break;
                }
            }
            return deviceState;
        }
    }

    /**
     * デバイスのステータス情報を格納するクラス.
     */
    public final class DeviceStatus implements Cloneable {
        /** デバイスの運転状態.*/
        public OperationState operationState;
        /** 経過時間.*/
        public int elapsedSeconds;
        /** 実施中の施療コース.*/
        public TreatmentType treatmentType;
        /** 強さの値.*/
        public byte intensityValue;
        /** 強さレベル(弱，中，強).*/
        public IntensityLevel intensityLevel;
        /** 電源状態.*/
        public PowerState powerState;
        /** 残り時間.*/
        public int remainTime;
        /** スイッチ状態(オフ・オン).*/
        public SwitchState switchState;

        /**
         * The defaults describe a status not yet received: hasValidStatus stays false while
         * operationState is Unknown, and elapsedSeconds holds 65535, the largest value the
         * unsigned 16-bit decode can produce.
         */
        private DeviceStatus() {
            operationState = OperationState.Unknown;
            elapsedSeconds = 65535; // 0xFFFF
            treatmentType = TreatmentType.Unknown;
            intensityValue = 0;
            intensityLevel = IntensityLevel.Unknown;
            powerState = PowerState.Unknown;
            remainTime = -1;
            // switchState starts as Off, not Unknown, unlike the other enum fields.
            switchState = SwitchState.Off;
        }

        @Override
        public Object clone() {
            // Delegates to copy, so clone and copy give the same result.
            return copy();
        }

        /**
         * オブジェクトの複製.
         *
         * @return 複製されたオブジェクト
         */
        public DeviceStatus copy() {
            DeviceStatus clone;
            try {
                // A shallow field copy; every field is a primitive or an enum constant, so the
                // copy shares nothing mutable with the original.
                clone = (DeviceStatus) super.clone();
            } catch (CloneNotSupportedException e) {
                Logger.logError("CloneNotSupportedException");
                // Because the class implements Cloneable, this branch runs only if super.clone
                // throws, and it then returns a default status instead of a copy.
                clone = new DeviceStatus();
            }
            return clone;
        }
    }

    /**
     * タイムアウトタスクのスレッド生成用.
     */
    private ScheduledExecutorService timeoutExecutor = null;

    /**
     * カウントダウンタイマー残り時間.
     */
    public volatile int countDownTime = (-1);

    /**
     * 前回のステータス情報.
     */
    private DeviceStatus lastStatus = new DeviceStatus();

    /**
     * 最新のステータス情報.
     */
    public DeviceController.DeviceStatus status = new DeviceStatus();

    StatusHolder defaultState = new StatusHolder();

    /** タイムアウト用Runnable. */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            // The listener is optional here: with none set, the timeout just ends.
            if (listener != null) {
                listener.onTimeout();
            }
        }
    };

    /**
     * 排他制御オブジェクト.
     */
    private static final Object lock = new Object();

    /**
     * カウントダウンタイマー用スレッド.
     */
    private ScheduledExecutorService countdownExecutor;

    /** カウントダウン計算用Runnable.
     * 1秒ごとに1カウントダウンする.
     */
    private Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            // The lock makes this read-modify-write atomic with respect to correctRemainTime,
            // which may overwrite countDownTime from another thread; volatile alone would not
            // prevent a lost update.
            synchronized (lock) {
                // For example, starting from 3 the value goes to 2, 1 and then 0 over three ticks,
                // and at 0 the countdown is stopped.
                countDownTime--;
                if (countDownTime <= 0) {
                    // カウント値がマイナスにならないようガードする
                    countDownTime  = 0;
                    // stopCountdown takes the same lock; Java monitors are reentrant, so calling
                    // it while already holding the lock does not block.
                    stopCountdown();
                }
            }
            // Checked on every tick, outside the lock; listener must be non-null by this point.
            if (!listener.isOperating()) {
                // 動作中でなければカウントダウンを止める.
                stopCountdown();
            }
        }
    };

    /**
     * 運転状態レスポンスのペイロード長.
     */
    private int statusPayloadLength = 11;

    int maxIntensityLevel = 3;

    int defaultMode = 1;

    int defaultArea = 1;

    int defaultPowerState = 1;

    int defaultSwitch = 1;

    int defaultOperation = 1;

    int defaultDuration = 14;

    /** タイムアウト用スレッド実行.
     *
     * @param interval     タイムアウトまでの時間
     */
    public void startTimeout(final long interval) {
        Logger.logStart("interval:" + String.valueOf(interval));
        // The lock is static and shared by all instances, so timeouts and countdowns of different
        // controllers also take turns on it.
        synchronized (lock) {
            // Each call replaces any previous executor and the task fires once after interval
            // milliseconds.
            if (timeoutExecutor != null) {
                // shutdownNow cancels an earlier timeout that is still pending, so only the newest
                // one fires.
                timeoutExecutor.shutdownNow();
            }
            timeoutExecutor = Executors.newSingleThreadScheduledExecutor();
            timeoutExecutor.schedule(timeoutTask, interval, TimeUnit.MILLISECONDS);
            // shutdown keeps the already-scheduled delayed task, which is the default policy of
            // the scheduled executor, and lets the thread exit after the task runs.
            timeoutExecutor.shutdown();
        }
        Logger.logEnd();
    }

    /** タイムアウト用スレッド停止. */
    public void cancelTimeout() {
        Logger.logStart();
        synchronized (lock) {
            if (timeoutExecutor != null) {
                // The field keeps pointing at the stopped executor; startTimeout replaces it, and
                // shutdownNow on an executor that has already stopped has no effect.
                timeoutExecutor.shutdownNow();
            }
        }
        Logger.logEnd();
    }

    /**
     * 運転状態を問い合わせたときのレスポンス.
     *
     * @param resultCode データコード値
     * @param payload データ内容
     * @return 処理結果を示す整数値
     */
    public int handleStatusResponse(final byte resultCode, final byte[] payload) {
        int resultStep;
        // Decoding needs both a zero result code and exactly statusPayloadLength (11) bytes;
        // payload must be non-null.
        if (resultCode == 0x00 && payload.length == statusPayloadLength) {

            Logger.logDebug("setResponseGetDeviceStatus payload:" + Arrays.toString(payload));
            // The snapshot is taken before status is overwritten, so hasStatusChanged and
            // wasDeviceActive compare against the previous response.
            lastStatus = status.copy();

            status.operationState = OperationState.fromCode(payload[0]);
            // Bytes 1 and 2 form a 16-bit value, and the mask reads it unsigned, so 0xFF 0xFF
            // gives 65535 rather than -1.
            status.elapsedSeconds = AppUtils.bytesToShort(payload[1], payload[2]) & 0xffff;
            status.treatmentType = TreatmentType.fromCode(payload[3]);
            status.intensityValue = payload[4];
            Logger.logInfo("latest device intensity=" + status.intensityValue);
            status.intensityLevel = IntensityLevel.fromCode(payload[5]);
            // An Indefinite code leaves powerState at its previous value.
            if (PowerState.fromCode(payload[6]) != PowerState.Indefinite) {
                // 不定状態の場合は電源状態を更新しない
                status.powerState = PowerState.fromCode(payload[6]);
            }
            status.switchState = SwitchState.fromCode(payload[7]);
            // Bytes 8 to 10 are combined by AppUtils.bytesToMinutes into the remaining time that
            // correctRemainTime compares with countDownTime.
            status.remainTime = AppUtils.bytesToMinutes(payload[8], payload[9], payload[10]);

            // Correction runs before applyOperationState, so a countdown started below begins from
            // the device value whenever the drift is 5 or more.
            correctRemainTime();
            applyOperationState(status.operationState);

            // STEP_1 reports success, STEP_2 a non-zero result code and STEP_3 a wrong payload
            // length; in both failure cases status and lastStatus are left unchanged.
            resultStep = AppUtils.Step.STEP_1;
        } else if (resultCode != 0x00) {
            Logger.logError("setResponseGetDeviceStatus resultCode:" + resultCode);
            resultStep = AppUtils.Step.STEP_2;
        } else {
            Logger.logError("setResponseGetDeviceStatus payload length:" + payload.length);
            resultStep = AppUtils.Step.STEP_3;
        }
        return resultStep;
    }

    /**
     * 機器が動作状態(スタンバイ・不明以外)かどうかを調べる.
     *
     * @return 機器がスタンバイまたは不明状態の場合は{@code false}、それ以外の場合は{@code true}
     */
    public boolean isDeviceActive() {
        // Paused, Mute and both MicroCurrent states all count as active.
        return (status.operationState != OperationState.Standby)
                && (status.operationState != OperationState.Unknown);

    }

    /**
     * 施療実行中かどうかを調べる.
     *
     * @return 実行中の場合は{@code true}、それ以外の場合は{@code false}
     */
    public boolean isTreatmentRunning() {

        // Paused and MicroCurrentPaused are excluded and Mute counts as running; isPowerOn is
        // already true in the three accepted states, so the result depends on operationState
        // alone.
        return (isPowerOn()
                && (status.operationState == OperationState.Running
                || status.operationState == OperationState.MicroCurrentRunning
                || status.operationState == OperationState.Mute));
    }

    /**
     * 機器からステータスを受信済みかどうかを調べる.
     *
     * @return 受信済みの場合は{@code true}、それ以外の場合は{@code false}
     */
    public boolean hasValidStatus() {
        // Stays false until the first successful response decodes a known operation state.
        return status.operationState != OperationState.Unknown;
    }

    /**
     * 前回からステータスが変化したかを調べる.
     *
     * @return 変化した場合は{@code true}、それ以外の場合は{@code false}
     */
    public boolean hasStatusChanged() {
        // Only these five fields are compared, so a change in elapsedSeconds, remainTime or
        // switchState alone reports no change.
        if (status.intensityValue == lastStatus.intensityValue
                && status.treatmentType == lastStatus.treatmentType
                && status.operationState == lastStatus.operationState
                && status.intensityLevel == lastStatus.intensityLevel
                && status.powerState == lastStatus.powerState) {
            return false;
        } else {
            Logger.logDebug("Device status changed!");
            return true;
        }
    }

    /**
     * 前回のステータスで機器が動作状態だったかを調べる.
     *
     * @return 動作状態だった場合は{@code true}、それ以外の場合は{@code false}
     */
    private boolean wasDeviceActive() {
        // Reads lastStatus, the snapshot taken just before the current response was decoded.
        return (lastStatus.operationState != OperationState.Standby)
                && (lastStatus.operationState != OperationState.Unknown);
    }

    /**
     * 電源がオン状態かどうかを調べる.
     *
     * @return 電源がオン状態の場合は{@code true}、オフ状態の場合は{@code false}
     */
    public boolean isPowerOn() {
        // An active operation state counts as powered on even when the power byte said Off.
        return isDeviceActive() || status.powerState == PowerState.On;
    }

    /**
     * 運転状態に応じて処理を行う.
     *
     * @param operationState 運転状態
     */
    private void applyOperationState(final OperationState operationState) {
        Logger.logStart();
        // Unknown falls through to default and is only logged; a repeated Running response while
        // the countdown is ticking is ignored by startCountdown.
        switch (operationState) {
        case Mute:
            //サイレント再生中
            startCountdown();
            break;
        case Running:
            //稼働中状態
            startCountdown();
            break;
        // Paused leaves the countdown as it is: if it is ticking, it keeps ticking.
        case Paused:
            // 一時停止中もカウントダウンを止めない
            break;
        case Standby:
            // Standby after Standby or Unknown leaves the countdown untouched; only a change from
            // an active state to Standby stops it.
            if (wasDeviceActive()) {
                // 以前に稼働中だったのにSTANDBYになったときだけ停止処理を行う.
                stopCountdown();
            }
            break;
        case MicroCurrentRunning:
            startCountdown();
            break;
        case MicroCurrentPaused:
            break;
        default:
            Logger.logError("illegal device status:" + operationState);
            break;
        }
        Logger.logEnd();
    }

    /** カウントダウンタイマーをスタート.
     *
     * 1秒ごとに残り時間を減らす
     */
    public void startCountdown() {
        Logger.logStart();
        synchronized (lock) {
            // カウントダウンが動作していたら動作させない.
            if (countdownExecutor != null) {
                Logger.logStart("Already countdown");
                return;
            }
            countdownExecutor = Executors.newSingleThreadScheduledExecutor();
            // The first tick comes one second after start, then one per second at a fixed rate.
            countdownExecutor.scheduleAtFixedRate(
                    countdownTask, 1000, 1000, TimeUnit.MILLISECONDS);
        }
        Logger.logEnd();
    }

    /**
     * カウントダウンタイマーを停止する.
     */
    public void stopCountdown() {
        Logger.logStart();
        synchronized (lock) {
            if (countdownExecutor != null) {
                // shutdownNow cancels the periodic task, so no further ticks run.
                countdownExecutor.shutdownNow();
            }
            countdownExecutor = null;
        }
        Logger.logEnd();
    }

    /**
     * カウントダウンタイマー値を機器の応答内容に合わせる.
     */
    private void correctRemainTime() {
        //画面側カウントダウン時間を本体値に合わせる.
        Logger.logDebug(
                "real remainTime =" + status.remainTime + " countDownTime=" + countDownTime);
        // A Standby response with zero remaining time leaves the local countdown as it is, so it
        // is neither forced to zero nor restarted.
        if (status.operationState == OperationState.Standby && status.remainTime == 0) {
            Logger.logDebug("status is standby and remain time = 0, do not correct time");
            return;
        }
        // Drift below 5 is tolerated: device 600 against local 603 differs by 3 and is left alone,
        // while local 594 differs by 6, so countDownTime becomes 600 and the listener is notified.
        int destDiff = 5;
        synchronized (lock) {
            if (Math.abs(status.remainTime - countDownTime) >= destDiff) {
                countDownTime = status.remainTime;
                // Called while holding the lock; listener must be non-null here.
                listener.onRemainTimeCorrected();
                // If the device reports 0 or less, the countdown stops at once instead of waiting
                // for the next tick.
                if (countDownTime <= 0) {
                    // 本体情報で残り時間が0になった場合、画面側カウントダウンを止める.
                    stopCountdown();
                }
            }
        }
    }

    /**
     * デバイス状態のイベントリスナー.
     */
    public interface DeviceListener {

        /**
         * タイムアウト発生時に実行される処理.
         */
        void onTimeout();

        /**
         * 動作中かどうかを返す.
         * @return {@code true} 実行中
         */
        boolean isOperating();

        /**
         * カウントダウンタイマーを機器側の残り時間の値に合わせたときに呼び出される.
         */
        void onRemainTimeCorrected();
    }
}
