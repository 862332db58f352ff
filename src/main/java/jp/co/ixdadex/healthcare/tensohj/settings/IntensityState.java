package jp.co.ixdadex.healthcare.tensohj.settings;

import jp.co.ixdadex.healthcare.tensohj.dialog.AppUtils.BodyPart;
import jp.co.ixdadex.healthcare.tensohj.settings.DeviceController.TreatmentType;

/**
 * チャネルごとの施療設定と強さ復帰状態.
 */
public final class IntensityState {
    /**
     * 強さの制御モード.
     */
    public enum IntensityMode {
        /** 通常. */
        Normal,
        /** 施療中(このアプリから開始した施療). */
        Treatment,
        /** 復帰要求あり. */
        Recovery,
        /** 強さ復帰中. */
        Recovering,
        /** 復帰後のステータス待ち. */
        WaitingStatus,
        /** 復帰抑止. */
        Suppressed
    }

    /** 施療の強さ. */
    public byte level;
    /** 強さの制御モード. */
    public IntensityMode mode = IntensityMode.Normal;
    /** 施療コース. */
    public TreatmentType course = TreatmentType.Unknown;
    /** 施療時間(分). */
    public int minutes;
    /** 施療部位. */
    public BodyPart bodyPart = BodyPart.Unknown;
    /** 復帰中に送る強さ. */
    public byte alternateIntensity;
    /** 強さ変更が有効か. */
    public boolean enabled = true;
    /** 強さ復帰の状態. */
    public IntensityMode recoveryMode = IntensityMode.Normal;
    /** 現在の強さ. */
    public byte intensity;
    /** 復帰後に戻す強さ(defaultIntensity のときは復帰なし). */
    public int restartIntensity = 255;
    /** 復帰なしを表す強さ. */
    public int defaultIntensity = 255;
    /** コース変更の応答待ち(応答で変更履歴を保存する). */
    public boolean statusUpdatePending;
    /** 画面側のチャネルフラグ. */
    public byte flag;
}
