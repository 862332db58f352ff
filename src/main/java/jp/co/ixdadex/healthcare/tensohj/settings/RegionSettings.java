/*
 * Holds per-region configuration as static tables plus one shared instance that tracks the
 * selected area. Static initializers fill three FeatureFlags records, one timeout record, one
 * treatment-time table and three UrlSet records of string resource ids, and flagsByArea maps each
 * Area to its flags. refreshArea loads the selected area from AppPreferences and picks its flags;
 * the URL getters then use flags.areaTier as an index into urlSets and resolve the matching
 * resource string. refreshArea has to run before any URL getter, because flags is null until then.
 */
package jp.co.ixdadex.healthcare.tensohj.settings;

import android.content.Context;
import android.content.res.Resources;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.co.ixdadex.healthcare.tensohj.AnalyticsKeys;
import jp.co.ixdadex.healthcare.tensohj.R;

/**
 * マスタデータ
 */
public final class RegionSettings {
    /**
     * 唯一のインスタンス
     */
    private static final RegionSettings INSTANCE = new RegionSettings();

    /**
     * 機能フラグ (日本用)
     */
    private static final FeatureFlags JAPAN_FLAGS = new FeatureFlags();
    static {
        // Japan's flags point at URL set 0 through areaTier and at time table 0 through
        // timeTableIndex.
        JAPAN_FLAGS.enabled      = true;
        JAPAN_FLAGS.mode         = 0;
        JAPAN_FLAGS.showContact  = true;
        JAPAN_FLAGS.sortOrder    = 0;
        JAPAN_FLAGS.areaTier     = 0;
        JAPAN_FLAGS.supportEmail = "contact-jp@company.example";
        JAPAN_FLAGS.supportPhone = AnalyticsKeys.KEY_SECONDARY;
        JAPAN_FLAGS.showSurvey   = false;
        JAPAN_FLAGS.showHelp     = true;
        JAPAN_FLAGS.showShop     = false;
        JAPAN_FLAGS.showUpdate   = true;
        JAPAN_FLAGS.showFaq      = true;
        JAPAN_FLAGS.padManagementEnabled     = true;
        JAPAN_FLAGS.footerModeEnabled        = false;
        JAPAN_FLAGS.padChangeEnabled         = true;
        JAPAN_FLAGS.retentionPairingEnabled  = true;
        JAPAN_FLAGS.contactOverviewEnabled   = false;
        JAPAN_FLAGS.hideCleaningAndStoring   = false;
        JAPAN_FLAGS.privacyPolicyVisible     = true;
        JAPAN_FLAGS.showLibraryHash          = false;
        JAPAN_FLAGS.backupEnabled            = true;
        JAPAN_FLAGS.microcurrentSupported    = true;
        JAPAN_FLAGS.marketingConsentRequired = true;
        // timeTableIndex must stay 0, the only index timeSettings has.
        JAPAN_FLAGS.timeTableIndex           = 0;
    }

    /**
     * 機能フラグ (中国用)
     */
    private static final FeatureFlags CHINA_FLAGS = new FeatureFlags();
    static {
        CHINA_FLAGS.enabled      = true;
        CHINA_FLAGS.mode         = 0;
        CHINA_FLAGS.showContact  = true;
        CHINA_FLAGS.sortOrder    = 0;
        // areaTier 1 selects chinaUrls, the second entry of urlSets.
        CHINA_FLAGS.areaTier     = 1;
        CHINA_FLAGS.supportEmail = AnalyticsKeys.KEY_PRIMARY;
        CHINA_FLAGS.supportPhone = "4000000000";
        // China is the only region here with showSurvey true and showHelp false.
        CHINA_FLAGS.showSurvey   = true;
        CHINA_FLAGS.showHelp     = false;
        CHINA_FLAGS.showShop     = false;
        CHINA_FLAGS.showUpdate   = false;
        CHINA_FLAGS.showFaq      = true;
        CHINA_FLAGS.padManagementEnabled     = true;
        CHINA_FLAGS.footerModeEnabled        = false;
        CHINA_FLAGS.padChangeEnabled         = true;
        // retentionPairingEnabled is true only in the Japan flags.
        CHINA_FLAGS.retentionPairingEnabled  = false;
        CHINA_FLAGS.contactOverviewEnabled   = false;
        CHINA_FLAGS.hideCleaningAndStoring   = false;
        CHINA_FLAGS.privacyPolicyVisible     = true;
        CHINA_FLAGS.showLibraryHash          = false;
        CHINA_FLAGS.backupEnabled            = true;
        CHINA_FLAGS.microcurrentSupported    = true;
        CHINA_FLAGS.marketingConsentRequired = true;
        CHINA_FLAGS.timeTableIndex           = 0;
    }

    /** 機能フラグ (グローバル用) */
    private static final FeatureFlags OTHER_FLAGS = new FeatureFlags();
    static {
        // These flags are the only set with enabled and backupEnabled both false.
        OTHER_FLAGS.enabled      = false;
        OTHER_FLAGS.mode         = 0;
        OTHER_FLAGS.showContact  = true;
        OTHER_FLAGS.sortOrder    = 0;
        // areaTier 2 selects globalUrls, the third entry of urlSets.
        OTHER_FLAGS.areaTier     = 2;
        OTHER_FLAGS.supportEmail = "contact-global@company.example";
        OTHER_FLAGS.supportPhone = "0800000000";
        OTHER_FLAGS.showSurvey   = false;
        OTHER_FLAGS.showHelp     = true;
        // showShop is true only in this set.
        OTHER_FLAGS.showShop     = true;
        OTHER_FLAGS.showUpdate   = true;
        OTHER_FLAGS.showFaq      = false;
        OTHER_FLAGS.padManagementEnabled     = true;
        OTHER_FLAGS.footerModeEnabled        = false;
        OTHER_FLAGS.padChangeEnabled         = false;
        OTHER_FLAGS.retentionPairingEnabled  = false;
        // contactOverviewEnabled is true only in this set.
        OTHER_FLAGS.contactOverviewEnabled   = true;
        OTHER_FLAGS.hideCleaningAndStoring   = false;
        OTHER_FLAGS.privacyPolicyVisible     = true;
        OTHER_FLAGS.showLibraryHash          = false;
        OTHER_FLAGS.backupEnabled            = false;
        OTHER_FLAGS.microcurrentSupported    = true;
        OTHER_FLAGS.marketingConsentRequired = true;
        OTHER_FLAGS.timeTableIndex           = 0;
    }

    /** 現在のエリア */
    public Area area;
    /** 現在のロケール */
    public Locale locale;
    /** 現在のエリア機能フラグ */
    public FeatureFlags flags;

    /**
     * 対応機種コードを表す正規表現の配列。<c>String.matches()</c>で判定すること。
     */
    public static String[] modelPatterns = {
        "0(000|001|300)",
    };

    /** 接続・操作タイムアウト */
    private static final TimeoutSettings timeouts = new TimeoutSettings();
    static {
        // One shared timeout record: every wait is 30 seconds and both retry counts are 5.
        timeouts.retryCount        = 5;
        timeouts.retryIntervalSec  = 30;
        timeouts.connectRetryCount = 5;
        timeouts.connectTimeoutSec = 30;
        timeouts.readTimeoutSec    = 30;
        timeouts.writeTimeoutSec   = 30;
        timeouts.scanTimeoutSec    = 30;
        timeouts.idleTimeoutSec    = 30;
    }
    /**
     * Only index 0 exists, so any other index into timeoutList throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final TimeoutSettings[] timeoutList = {
            timeouts
    };

    /** 施療時間テーブル (分) */
    private static final TimeSettings times = new TimeSettings();
    static {
        // Same numbers as the timeouts entry above: TENS 5 to 30 in steps of 5, default 30;
        // microcurrent 30 only.
        times.timeMin              = 5;
        // Six values fit between timeMin and timeMax at timeStep: 5, 10, 15, 20, 25 and 30.
        times.timeMax              = 30;
        times.timeStep             = 5;
        times.defTime              = 30;
        times.timeMinMicroCurrent  = 30;
        times.timeMaxMicroCurrent  = 30;
        // With min, max and step all 30, the microcurrent range holds exactly one value.
        times.timeStepMicroCurrent = 30;
        times.defTimeMicroCurrent  = 30;
    }
    /**
     * Indexed by FeatureFlags.timeTableIndex; index 0 is the only entry.
     */
    public static final TimeSettings[] timeSettings = {
            times
    };

    /**
     * URLセット
     */
    private static final UrlSet japanUrls = new UrlSet();
    /**
     * Three sets, one for each areaTier value.
     */
    private static final UrlSet chinaUrls = new UrlSet();
    private static final UrlSet globalUrls = new UrlSet();
    static {
        // Each field keeps a resource id, not text; context.getString turns it into the URL only
        // when a getter runs, so the string follows the current resource configuration.
        japanUrls.movieInstructionUrl      = R.string.movie_instruction_url;
        japanUrls.instructionManualUrl     = R.string.instruction_manual_url;
        japanUrls.cleaningAndStoringUrl    = R.string.cleaning_and_storing_url;
        japanUrls.resetDevicesUrl          = R.string.reset_devices_and_app_url;
        japanUrls.troubleshootingUrl       = R.string.troubleshooting_url;
        japanUrls.userPolicyUrl            = R.string.user_policy_url;
        japanUrls.privacyPolicyUrl         = R.string.privacy_policy_url;
        japanUrls.compatibleSmartphonesUrl = R.string.compatible_smartphones_url;
        japanUrls.helpContentUrl           = R.string.help_content_url;
        japanUrls.helpTreatmentCourseUrl   = R.string.help_treatment_course_url;
        japanUrls.helpTreatmentModeUrl     = R.string.help_treatment_mode_url;
        // padPurchaseStoreUrl and padManagementNaviUrl use the same resources here as in
        // globalUrls.
        japanUrls.padPurchaseStoreUrl      = R.string.pad_purchase_store_url; //OTHER共通
        japanUrls.padManagementNaviUrl     = R.string.pad_management_navi_url; //OTHER共通

        // chinaUrls uses the resources ending in 2, and the _ohc resource for pad management.
        chinaUrls.movieInstructionUrl      = R.string.movie_instruction_url2;
        chinaUrls.instructionManualUrl     = R.string.instruction_manual_url2;
        chinaUrls.cleaningAndStoringUrl    = R.string.cleaning_and_storing_url2;
        chinaUrls.resetDevicesUrl          = R.string.reset_devices_and_app_url2;
        chinaUrls.troubleshootingUrl       = R.string.troubleshooting_url2;
        chinaUrls.userPolicyUrl            = R.string.user_policy_url2;
        chinaUrls.privacyPolicyUrl         = R.string.privacy_policy_url2;
        chinaUrls.compatibleSmartphonesUrl = R.string.compatible_smartphones_url2;
        chinaUrls.helpContentUrl           = R.string.help_content_url2;
        chinaUrls.helpTreatmentCourseUrl   = R.string.help_treatment_course_url2;
        chinaUrls.helpTreatmentModeUrl     = R.string.help_treatment_mode_url2;
        chinaUrls.padPurchaseStoreUrl      = R.string.pad_purchase_store_url2; //CHINA独自
        chinaUrls.padManagementNaviUrl     = R.string.pad_management_navi_url_ohc; //CHINA独自

        // globalUrls uses the resources ending in 3, apart from the two pad entries shared with
        // japanUrls.
        globalUrls.movieInstructionUrl      = R.string.movie_instruction_url3;
        globalUrls.instructionManualUrl     = R.string.instruction_manual_url3;
        globalUrls.cleaningAndStoringUrl    = R.string.cleaning_and_storing_url3;
        globalUrls.resetDevicesUrl          = R.string.reset_devices_and_app_url3;
        globalUrls.troubleshootingUrl       = R.string.troubleshooting_url3;
        globalUrls.userPolicyUrl            = R.string.user_policy_url3;
        globalUrls.privacyPolicyUrl         = R.string.privacy_policy_url3;
        globalUrls.compatibleSmartphonesUrl = R.string.compatible_smartphones_url3;
        globalUrls.helpContentUrl           = R.string.help_content_url3;
        globalUrls.helpTreatmentCourseUrl   = R.string.help_treatment_course_url3;
        globalUrls.helpTreatmentModeUrl     = R.string.help_treatment_mode_url3;
        globalUrls.padPurchaseStoreUrl      = R.string.pad_purchase_store_url; //OTHER共通
        globalUrls.padManagementNaviUrl     = R.string.pad_management_navi_url; //OTHER共通

    }
    /**
     * Order matters: the position equals the areaTier value in FeatureFlags, so Japan is 0, China
     * 1 and global 2; inserting an entry would shift every lookup.
     */
    public static final UrlSet[] urlSets = {
            japanUrls,
            chinaUrls,
            globalUrls,
    };

    /**
     * エリア別のフラグ
     */
    private static final Map<Area, FeatureFlags> flagsByArea;

    static {
        // Area has only Japan and China and both get an entry, so any non-null Area finds flags;
        // unmodifiableMap keeps the table fixed after class loading.
        Map<Area, FeatureFlags> flagsMap = new HashMap<>();
        flagsMap.put(Area.Japan, JAPAN_FLAGS);
        flagsMap.put(Area.China, CHINA_FLAGS);
        // NOTE: ignore OTHER_FLAGS map
        flagsByArea = Collections.unmodifiableMap(flagsMap);
    }

    /**
     * デバイス名
     */
    private static final Map<String, Integer> deviceNameResIds;

    static {
        Map<String, Integer> deviceNameResIdsmap = new HashMap<>();
        // Keys are the same three model codes the modelPatterns expression accepts.
        deviceNameResIdsmap.put("0000", R.string.contact_us_device_name_601T);
        deviceNameResIdsmap.put("0001", R.string.contact_us_device_name_602T);
        deviceNameResIdsmap.put("0300", R.string.contact_us_device_name_610T);
        deviceNameResIds = Collections.unmodifiableMap(deviceNameResIdsmap);
    }

    /**
     * コンストラクタ<br>
     * シングルクラスにするための処理<br>
     */
    private RegionSettings() {
        // do nothing
    }

    /**
     * 唯一のインスタンスを返す。
     *
     * @return インスタンス
     */
    public static RegionSettings getInstance() {
        // The instance is created during class initialization, so every caller shares the same
        // area and flags fields.
        return INSTANCE;
    }

    /**
     * Refreshes area-specific settings.
     *
     * @param context the context
     */
    public final void refreshArea(Context context) {
        // Replaces both fields together so flags matches area; a null area makes HashMap.get
        // return null and leaves flags null.
        this.area = AppPreferences.getSelectedArea(context);
        this.flags = flagsByArea.get(area);
    }

    // URL 用
    /**
     * 動画による取扱説明書のURLを取得する。
     * 
     * @return URL
     */
    public final String getMovieInstructionUrl(Context context) {
        if (context == null) {
            return null;
        }

        // Example: with area China, flags.areaTier is 1, urlSets[1] is chinaUrls and the result is
        // the string for R.string.movie_instruction_url2; a null context returns null, but a null
        // flags throws NullPointerException here.
        return context.getString(urlSets[flags.areaTier].movieInstructionUrl);
    }

    /**
     * 取扱説明書のURLを取得する。
     * 
     * @return instructionManualUrl
     */
    public final String getInstructionManualUrl(Context context) {
        if (context == null) {
            return null;
        }

        return context.getString(urlSets[flags.areaTier].instructionManualUrl);
    }

    /**
     * お手入れ・保管方法のURLを取得する。
     * 
     * @return URL
     */
    public final String getCleaningAndStoringUrl(Context context) {
        if (context == null) {
            return null;
        }

        // For the global tier this resolves R.string.cleaning_and_storing_url3.
        return context.getString(urlSets[flags.areaTier].cleaningAndStoringUrl);
    }

    /**
     * 機器及び本アプリの初期化手順のURLを取得する。
     * 
     * @return URL
     */
    public final String getResetDevicesUrl(Context context) {
        if (context == null) {
            return null;
        }

        return context.getString(urlSets[flags.areaTier].resetDevicesUrl);
    }

    /**
     * 故障かなと思ったらのURLを取得する。
     * 
     * @return URL
     */
    public final String getTroubleshootingUrl(Context context) {
        if (context == null) {
            return null;
        }

        return context.getString(urlSets[flags.areaTier].troubleshootingUrl);
    }

    /**
     * ユーザーポリシーのURLを取得する。
     * 
     * @return URL
     */
    public final String getUserPolicyUrl(Context context) {
        if (context == null) {
            return null;
        }

        return context.getString(urlSets[flags.areaTier].userPolicyUrl);
    }

    /**
     * プライバシーポリシーのURLを取得する。
     * 
     * @return URL
     */
    public final String getPrivacyPolicyUrl(Context context) {
        if (context == null) {
            return null;
        }

        // With area Japan this resolves R.string.privacy_policy_url from urlSets[0].
        return context.getString(urlSets[flags.areaTier].privacyPolicyUrl);
    }

    /**
     * 対応スマートフォン閲覧のURLを取得する。
     * 
     * @return URL
     */
    public final String getCompatibleSmartphonesUrl(Context context) {
        if (context == null) {
            return null;
        }

        return context.getString(urlSets[flags.areaTier].compatibleSmartphonesUrl);
    }

    /**
     * Resolves helpContentUrl the same way as the getters above: null for a null context, else the
     * string of the current tier.
     */
    public final String getHelpContentUrl(Context context) {
        if (context == null) {
            return null;
        }

        return context.getString(urlSets[flags.areaTier].helpContentUrl);
    }

    /**
     * 治療モードのヘルプURL文字列を取得する。
     *
     * @param context context
     *
     * @return String URL文字列
     */
    public final String getHelpTreatmentModeUrl(Context context) {
        if (context == null) {
            return null;
        }

        // Only the mode help has a getter here; helpTreatmentCourseUrl and padManagementNaviUrl
        // are public fields of UrlSet and can be read straight from urlSets.
        return context.getString(urlSets[flags.areaTier].helpTreatmentModeUrl);
    }
    /**
     * PAD購入店舗のURLを取得する。
     *
     * @return URL
     */
    public final String getPadPurchaseStoreUrl(Context context) {
        if (context == null) {
            return null;
        }

        // The Japan and global tiers share R.string.pad_purchase_store_url, so only China gets a
        // different store URL.
        return context.getString(urlSets[flags.areaTier].padPurchaseStoreUrl);
    }

    /**
     * モデル名からデバイス名を取得。<br>
     *
     * @param res リソース
     * @param modelName モデル名
     * @return デバイス名
     */
    public static String getDeviceName(final Resources res, final String modelName) {
        // Example: modelName "0001" maps to R.string.contact_us_device_name_602T; an unlisted or
        // null name gives "" without touching res.
        Integer id = deviceNameResIds.get(modelName);
        return (id == null) ? "" : res.getString(id);
    }

    /**
     *  URLセット
     */
    public static final class UrlSet {
        /** 動画による取扱説明書のURLリソースID */
        int movieInstructionUrl;
        /** 取扱説明書のURLリソースID */
        int instructionManualUrl;
        /** お手入れ・保管方法のURLリソースID */
        int cleaningAndStoringUrl;
        /** 機器及び本アプリの初期化手順のURLリソースID */
        int resetDevicesUrl;
        /** 故障かなと思ったらのURLリソースID */
        int troubleshootingUrl;
        /** ユーザーポリシーのURLリソースID */
        int userPolicyUrl;
        /** プライバシーポリシーのURLリソースID */
        int privacyPolicyUrl;
        /** 対応スマートフォン閲覧のURLリソースID */
        int compatibleSmartphonesUrl;
        /** ヘルプのURLリソースID */
        int helpContentUrl;
        /** 治療コースのヘルプURLリソースID */
        public int helpTreatmentCourseUrl;
        /** 治療モードのヘルプURLリソースID */
        int helpTreatmentModeUrl;
        /** PAD購入店舗URLリソースID */
        int padPurchaseStoreUrl;
        /** PAD管理navi用URLリソースID */
        public int padManagementNaviUrl;
    }

    /**
     * タイムアウト設定
     */
    public static final class TimeoutSettings {
        /** リトライ回数 */
        public int retryCount;
        /** リトライ間隔 (秒) */
        public int retryIntervalSec;

        /** 接続リトライ回数 */
        public int connectRetryCount;
        /** 接続タイムアウト (秒) */
        public int connectTimeoutSec;
        /** 読み込みタイムアウト (秒) */
        public int readTimeoutSec;
        /** 書き込みタイムアウト (秒) */
        public int writeTimeoutSec;
        /** scanタイムアウト (秒) */
        public int scanTimeoutSec;
        /** アイドルタイムアウト (秒) */
        public int idleTimeoutSec;
    }


    /**
     * 施療時間設定 (分)
     */
    public static final class TimeSettings {
        /** 最小時間 */
        public int timeMin;
        /** 最大時間 */
        public int timeMax;
        /** 時間の刻み */
        public int timeStep;
        /** 初期時間 */
        public int defTime;
        /** 微弱電流の最小時間 */
        public int timeMinMicroCurrent;
        /** 微弱電流の最大時間 */
        public int timeMaxMicroCurrent;
        /** 微弱電流の時間の刻み */
        public int timeStepMicroCurrent;
        /** 微弱電流の初期時間 */
        public int defTimeMicroCurrent;
    }

    /**
     * Plain mutable record of per-region switches and contact data; the three static instances are
     * shared, so writing a field changes it for every reader in the process.
     */
    public static final class FeatureFlags {
        /** 有効フラグ */
        public boolean enabled;
        /** モード */
        public int mode;
        /** コンタクト表示 */
        public boolean showContact;
        /** ソートオーダー */
        public int sortOrder;
        /** エリアティア (URLセットのインデックス) */
        public int areaTier;
        /** メールアドレス */
        public String supportEmail;
        /** 電話番号 */
        public String supportPhone;
        /** サーベイ表示 */
        public boolean showSurvey;
        /** ヘルプ表示 */
        public boolean showHelp;
        /** ショップ表示 */
        public boolean showShop;
        /** アップデート表示 */
        public boolean showUpdate;
        /** FAQ表示 */
        public boolean showFaq;
        /** パッド管理表示 */
        public boolean padManagementEnabled;
        /** フッターモード */
        public boolean footerModeEnabled;
        /** パッド交換案内 */
        public boolean padChangeEnabled;
        /** ペアリング画面のボタン入れ替え */
        public boolean retentionPairingEnabled;
        /** お問い合わせ概要表示 */
        public boolean contactOverviewEnabled;
        /** お手入れ・保管方法を隠す */
        public boolean hideCleaningAndStoring;
        /** プライバシーポリシー表示 */
        public boolean privacyPolicyVisible;
        /** ライブラリハッシュ表示 */
        public boolean showLibraryHash;
        /** バックアップ表示 */
        public boolean backupEnabled;
        /** 微弱電流対応 */
        public boolean microcurrentSupported;
        /** マーケティング情報の同意が必要 */
        public boolean marketingConsentRequired;
        /** 施療時間テーブルのインデックス */
        public int timeTableIndex;
    }

    public enum Area {
        /**
         * language holds Locale language codes: "ja" for Japan and "zh" for China.
         */
        Japan("JP", Locale.JAPANESE.getLanguage(), R.string.area_japan),
        China("CN", Locale.CHINA.getLanguage(), R.string.area_china),
        ;

        public String code;
        public String language;
        public int nameResId;

        /**
         * code, language and nameResId are fixed per constant, nameResId being a string resource
         * id.
         */
        Area(String code, String language, int nameResId) {
            this.code = code;
            this.language = language;
            this.nameResId = nameResId;
        }

        /**
         * Returns Japan without consulting any setting.
         */
        public static Area getDefault() {
            return Japan;
        }
    }
}
