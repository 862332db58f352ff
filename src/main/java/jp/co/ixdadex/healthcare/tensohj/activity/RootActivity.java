/*
 * Hosts every screen of the app in one activity. On creation it fetches a remote version file.
 * That either shows a forced-update dialog, or starts and binds BleManagerService. Once the
 * service connects, the location-permission state and the stored user-policy state pick the first
 * fragment. Every fragment change goes through TransactionQueue, which commits at once or, from
 * onPause on, holds transactions until checkLocationPermission releases them. Permission progress
 * lives in an in-memory per-permission map plus persisted "never ask again" flags. A local
 * broadcast receiver relays Bluetooth power changes to the service, and a process lifecycle
 * observer records retention dates when the app comes to the foreground.
 */
package jp.co.ixdadex.healthcare.tensohj.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jp.co.ixdadex.healthcare.oc.device.accesslib.BleDeviceManager;
import jp.co.ixdadex.healthcare.oc.device.accesslib.ErrorCodes;
import jp.co.ixdadex.healthcare.tensohj.R;
import jp.co.ixdadex.healthcare.tensohj.TensApplication;
import jp.co.ixdadex.healthcare.tensohj.analytics.DebugLogger;
import jp.co.ixdadex.healthcare.tensohj.analytics.EventLogger;
import jp.co.ixdadex.healthcare.tensohj.analytics.HttpFetcher;
import jp.co.ixdadex.healthcare.tensohj.analytics.InfoMessageQueue;
import jp.co.ixdadex.healthcare.tensohj.dialog.AppUtils;
import jp.co.ixdadex.healthcare.tensohj.dialog.DialogUtils;
import jp.co.ixdadex.healthcare.tensohj.dialog.ErrorFactory;
import jp.co.ixdadex.healthcare.tensohj.dialog.ErrorInfo;
import jp.co.ixdadex.healthcare.tensohj.dialog.Logger;
import jp.co.ixdadex.healthcare.tensohj.fragment.AreaSelectFragment;
import jp.co.ixdadex.healthcare.tensohj.fragment.BaseFragment;
import jp.co.ixdadex.healthcare.tensohj.fragment.ConnectDeviceFragment;
import jp.co.ixdadex.healthcare.tensohj.fragment.DeviceSearchFragment;
import jp.co.ixdadex.healthcare.tensohj.fragment.HelpDirectWebViewFragment;
import jp.co.ixdadex.healthcare.tensohj.fragment.HelpFragment;
import jp.co.ixdadex.healthcare.tensohj.fragment.HelpWebViewFragment;
import jp.co.ixdadex.healthcare.tensohj.fragment.HistoryFragment;
import jp.co.ixdadex.healthcare.tensohj.fragment.PadManagementFragment;
import jp.co.ixdadex.healthcare.tensohj.fragment.PrivacyPolicyFragment;
import jp.co.ixdadex.healthcare.tensohj.fragment.SettingsFragment;
import jp.co.ixdadex.healthcare.tensohj.fragment.TreatmentFragment;
import jp.co.ixdadex.healthcare.tensohj.fragment.TutorialFragment;
import jp.co.ixdadex.healthcare.tensohj.fragment.UserPolicyFragment;
import jp.co.ixdadex.healthcare.tensohj.service.BleManagerService;
import jp.co.ixdadex.healthcare.tensohj.settings.AppPreferences;
import jp.co.ixdadex.healthcare.tensohj.settings.DevicePreferences;
import jp.co.ixdadex.healthcare.tensohj.settings.PadUsage;
import jp.co.ixdadex.healthcare.tensohj.settings.RegionSettings;
import jp.co.ixdadex.healthcare.upload.UploadManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  <pre>
 *  ルートActivity
 *  </pre>
 */
public class RootActivity extends FragmentActivity implements LifecycleObserver {

	public static final String[] regionCodes = new String[]{"US"};

	/**
	 * タブタイプ.
	 */
	public enum TabType {
		Treatment,
		Record,
		Settings,
		Help,
		PadManagement
	};
	/**
	 * Current permission flow state keyed by permission name. A name never put here reads back as
	 * null, which equals no PermissionState. A null therefore passes every "!= PermissionGranted"
	 * test and fails every "==" test in checkLocationPermission.
	 */
	private HashMap<String ,PermissionState> permissionStates = new HashMap<String, PermissionState>();

	/**
	 *  パーミッションの状態
	 */
	public enum PermissionState {
		/**
		 * Neutral state set by startBleService and by checkLocationPermission when nothing is
		 * pending. PermissionGranted is set only from a request result or after a return from
		 * settings, and is turned back into PermissionThrough once the initial screen has been
		 * navigated.
		 */
		PermissionThrough,
		NonePermission,
		PermissionGranted,
		PermissionDenyedByUser,
		PermissionDenyedAndToSettings,
	}

	/** フッター */
	public ViewGroup footerLayout;

	/** 警告数 */
	private int warningCount = 0;

	/** 現在選択されたTabの種別 */
	private TabType currentTab = TabType.Treatment;

	/**  サービスメッセンジャーバインダ */
	public IBinder serviceBinder;
	/** BLEサービス */
	public BleManagerService bleService;

	/** ブロードキャスト受信レシーバ登録済フラグ */
	public boolean receiverRegistered = false;

	/** サービスバインド済フラグ */
	private boolean serviceBound = false;

	/** ローカルブロードキャストマネージャ */
	private LocalBroadcastManager localBroadcastManager;

	/** 選択済みTabView */
	private View selectedTabView;

	/**
	 * Shared by every show/switch method; its deferCommits flag is set in onPause and cleared only
	 * by releaseTransactions.
	 */
	private TransactionQueue transactionQueue = new TransactionQueue();

	/** 現在のFragment */
	private Fragment currentTabFragment;

	/** 前のFragment */
	private Fragment previousFragment;

	/** アプリ起動フラグ(バージョンチェック処理) */
	private boolean versionCheckPending = false;

	/** アプリ起動フラグ(パーミッションチェック処理) */
	private boolean permissionCheckPending = false;

	/** パーミッションダイアログ */
	private Dialog permissionDialog;

	/** このインスタンスが生成された時刻 */
	private long createTimeMillis = 0;

	/** 位置情報取得許可を事前許可かどうか */
	private boolean locationPermissionInAdvance = false;

	/** ステート復帰前かどうかのフラグ */
	private boolean isPaused = false;

	/** 遅延トランザクション */
	private FragmentTransaction pendingTransaction;
	/** 遅延トランザクション有無 */
	private boolean hasPendingTransaction = false;

	/*
	 * コンテントViewの設定と、必要最小限の初期化処理を行う.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The debug logger takes the base context only when it has none yet, so a later activity
		// instance never replaces the first context it received.
		super.onCreate(savedInstanceState);
		DebugLogger debugLogger = DebugLogger.getInstance();
		Context baseContext = getBaseContext();
		if (debugLogger.context == null && baseContext != null) {
			debugLogger.context = baseContext;
		}
		Logger.logStart();

		// A finishing activity skips layout, analytics setup, observer registration and the
		// version check, so none of the fields below are initialised in that case.
		if (isFinishing()) {
			// finishが呼ばれている場合は処理を行わない
			Logger.logEnd("onCreate isFinishing");
			return;
		}

		// 起動時間を記録する
		createTimeMillis = System.currentTimeMillis();
		// バージョンチェック処理中フラグを初期化
		versionCheckPending = false;

		setContentView(R.layout.activity_root);

		// The same application UUID is used as the user id for both Firebase Analytics and
		// Crashlytics, so events and crash reports can be correlated.
		String uuid = UploadManager.getApplicationUuid(BleDeviceManager.getInstance(getApplicationContext()).context);
		((TensApplication)getApplicationContext()).getFirebaseAnalytics().setUserId(uuid);
		FirebaseCrashlytics.getInstance().setUserId(uuid);

		// ライフサイクルイベント監視インターフェース設定
		ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

		// フッタの参照を取得して非表示にする
		footerLayout = (ViewGroup)findViewById(R.id.footerLayout);
		// The footer stays hidden until a navigation path such as navigateInitialScreen's
		// pad-management branch or hideHelp calls showFooter.
		hideFooter();

		// バージョンチェック
		HttpFetcher fetcher = new HttpFetcher();
		// Runs when the version fetch completes. The two outcomes are a blocking update dialog, or
		// startBleService followed by clearing versionCheckPending so onResumeFragments stops
		// deferring the permission check.
		fetcher.resultCallback = new HttpFetcher.ResultCallback() {
			@Override
			public void onResult(String json) {
				// A null result, for example a failed request, is treated as "no update required"
				// and the service is started normally.
				if (json == null) {
					startBleService();
					versionCheckPending = false;
					return;
				}
				// Both stay 0 when parsing fails before assignment. Installed version < 0 is then
				// false, so a malformed file also falls through to starting the service.
				int versionCode = 0;
				int minVersion = 0;
				try {
					JSONObject jsonObject = new JSONObject(json);
					JSONArray androidJsonArray = jsonObject.getJSONArray("android");
					// Expected shape is {"android":[{"version":[{"code":"..","min":".."}]}]}. Each
					// entry overwrites the previous values, so the last "version" object of the
					// last "android" element decides.
					for (int i=0; i<androidJsonArray.length(); i++) {
						JSONObject androidJsonObject = androidJsonArray.getJSONObject(i);
						JSONArray versionArray = androidJsonObject.getJSONArray("version");
						for (int j=0; j<versionArray.length(); j++) {
							JSONObject versionObject = versionArray.getJSONObject(j);
							versionCode = Integer.parseInt(versionObject.getString("code"));
							minVersion = Integer.parseInt(versionObject.getString("min"));
						}
					}
				} catch (JSONException e) {
					// Partial parses keep whatever values were assigned before the exception, e.g.
					// a valid "code" followed by a bad "min" keeps the new code and the old or
					// zero min.
					e.printStackTrace();
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}

				// Update is forced only when the server code is newer and the device API level is
				// at least "min". Example: installed 40, code 42, min 26 on API 29 shows the
				// dialog; the same file on API 24 starts the service instead.
				if (AppUtils.getVersionCode(getApplicationContext()) < versionCode
						&& Build.VERSION.SDK_INT >= minVersion) {
					// In this branch startBleService is never called and versionCheckPending stays
					// true. Every later onResumeFragments therefore only sets
					// permissionCheckPending and returns, which keeps the app on this dialog.
					DialogUtils.showForceVersionUpDialog(RootActivity.this, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								AppUtils.openPlayStore(RootActivity.this);
							} catch (ActivityNotFoundException e) {
								e.printStackTrace();
							}
						}
					});
				} else {
					// Same exit as the null-result path: start and bind the service, then allow
					// permission checks to run in onResumeFragments.
					startBleService();
					versionCheckPending = false;
				}
			}
		};
		// Set before the fetch starts so an onResumeFragments that runs while the request is in
		// flight defers checkLocationPermission instead of running it without a service.
		versionCheckPending = true;
		// The system property "tensohj.config.base" (scheme, host, port) replaces the app's own
		// address, for example with a local server.
		fetcher.new FetchTask().execute(System.getProperty("tensohj.config.base", "https://config.example") + "/app-version.json");

		Logger.logEnd();
	}

	/**
	 * BLEサービス開始処理.
	 * <pre>
	 * サービス開始時の処理を行う
	 * </pre>
	 */
	public final void startBleService() {
		// A fresh message queue per service start, replacing any queue left by a previous
		// instance.
		InfoMessageQueue.instance = new InfoMessageQueue();

		/**  開始フラグ付Intent作成*/
		Intent bleManagerServiceIntent = new Intent(RootActivity.this, BleManagerService.class);

		// From Android O a background-started service must be started with startForegroundService;
		// the older path uses plain startService.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			startForegroundService(bleManagerServiceIntent);
		} else {
			startService(bleManagerServiceIntent);
		}

		// Binding triggers serviceConnection.onServiceConnected asynchronously, which stores
		// bleService and drives navigateInitialScreen. serviceBound lets onDestroy unbind exactly
		// once.
		bindService(bleManagerServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		serviceBound = true;

		// Pad usage is cleared only when no first-use date is stored (0) and the usage limit
		// already reports reached; either condition alone leaves the counters untouched.
		if (PadUsage.getFirstUseDate(getApplicationContext()) == 0 && PadUsage.isPadUsageLimitReached(getApplicationContext())) {
			Logger.logDebug("Reset pad used count by App Update.");
			PadUsage.resetPadUsage(getApplicationContext());
		}

		AppUtils.setPending(false);
		AppUtils.setConnected(false);

		// Receiverの登録
		IntentFilter intentFilter = new IntentFilter();
		// Only this action is listened for; bluetoothStateReceiver reads the "BluetoothState"
		// extra from it.
		intentFilter.addAction("jp.co.ixdadex.healthcare.WLAPI.BluetoothStateChanged");
		localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
		localBroadcastManager.registerReceiver(bluetoothStateReceiver, intentFilter);
		receiverRegistered = true;

		// Both permissions start in the neutral state on every service start, discarding any
		// result recorded by earlier request callbacks.
		setPermissionState(Manifest.permission.ACCESS_COARSE_LOCATION,PermissionState.PermissionThrough);
		setPermissionState(Manifest.permission.WRITE_EXTERNAL_STORAGE,PermissionState.PermissionThrough);

		//ステートの復帰前にパーミッションが設定された報告を受けた時のためのフラグ処理
		if (permissionCheckPending) {
			// Catches an onResumeFragments that ran while the version check was still pending and
			// skipped the permission check; this replays it now that the service is starting.
			checkLocationPermission();
		}
	}

	/**
	 * 位置情報へのアクセス権限確認処理.
	 * <pre>
	 * 位置情報へのアクセス権限がないことを確認した場合、権限取得を行う。
	 * 既に許可されている場合は、トランザクションの処理を行う。
	 * </pre>
	 */
	private void checkLocationPermission() {
		// Runtime permission checks exist only from Android M; below it the method goes straight
		// to the state checks and getGrantedPermissions, which treats every permission as granted.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
					PackageManager.PERMISSION_DENIED) {

				// The user was sent to the app settings screen by showPermissionDeniedDialog and
				// came back without granting location, so the activity closes.
				if (getPermissionState(Manifest.permission.ACCESS_COARSE_LOCATION) ==
						PermissionState.PermissionDenyedAndToSettings) {
					finish();
					return;
				} else if (isNeverAskAgain(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION)) {
					// With "never ask again" persisted the system dialog cannot appear, so the
					// settings dialog is shown instead and nothing below runs.
					showPermissionDeniedDialog(R.string.permission_warning_location, Manifest.permission.ACCESS_COARSE_LOCATION);
					return;
				}
			} else {
				// Granted now, so a stale "never ask again" flag is cleared; otherwise
				// onServiceConnected would keep skipping navigateInitialScreen.
				setNeverAskAgain(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION, false);

				// Returning from settings with the permission granted is promoted to
				// PermissionGranted, which below triggers a fresh initial navigation.
				if (getPermissionState(Manifest.permission.ACCESS_COARSE_LOCATION) ==
						PermissionState.PermissionDenyedAndToSettings) {
					setPermissionState(Manifest.permission.ACCESS_COARSE_LOCATION, PermissionState.PermissionGranted);
				}
			}
		}

		// A denial from the system dialog stops here, leaving queued transactions held until a
		// later call finds the permission granted.
		if (getPermissionState(Manifest.permission.ACCESS_COARSE_LOCATION) == PermissionState.PermissionDenyedByUser) {
			return;
		}

		// Null or any non-granted state becomes neutral, so only a fresh grant reaches the
		// navigation branch below.
		if (getPermissionState(Manifest.permission.ACCESS_COARSE_LOCATION) != PermissionState.PermissionGranted) {
			setPermissionState(Manifest.permission.ACCESS_COARSE_LOCATION, PermissionState.PermissionThrough);
		}

		// Asks about coarse and fine location together; when neither is held, this call also shows
		// the in-advance dialog that leads to the system permission request.
		List<String> grantedPermissions = getGrantedPermissions(
				new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
						Manifest.permission.ACCESS_FINE_LOCATION});
		// Without coarse location the state becomes NonePermission, which makes
		// navigateInitialScreen return early, and the queue is not released.
		if (!grantedPermissions.contains(Manifest.permission.ACCESS_COARSE_LOCATION)) {
			setPermissionState(Manifest.permission.ACCESS_COARSE_LOCATION, PermissionState.NonePermission);
		} else {

			// navigateInitialScreen dereferences bleService without checks, so it is reached here
			// only after the service has connected.
			if (null != bleService) {
				if (getPermissionState(Manifest.permission.ACCESS_COARSE_LOCATION) == PermissionState.PermissionGranted) {
					setPermissionState(Manifest.permission.ACCESS_COARSE_LOCATION, PermissionState.PermissionThrough);
					//初回パーミッション取得後の処理
					transactionQueue.clearTransactions();
					navigateInitialScreen();
				}
				// Reports a return to the foreground to the service; onPause sends the same event
				// with argument 1.
				bleService.sendMessage(BleManagerService.ServiceEvent.Background.ordinal(), 0);
			}

			// Commits everything held since onPause and ends deferral, so later transactions
			// commit immediately again.
			transactionQueue.releaseTransactions();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Cleared on every resume; onResumeFragments, which FragmentActivity calls after onResume,
		// sets it again if the version check is still running.
		permissionCheckPending = false;
		Logger.logStart();

		if (isFinishing()) {
			// finishが呼ばれている場合は処理を行わない
			Logger.logEnd("onResume isFinishing");
			return;
		}

		// A transaction stashed by navigateInitialScreen while paused is handed to the queue here.
		// Deferral is still on, so it commits only when checkLocationPermission releases the
		// queue.
		isPaused = false;
		if (hasPendingTransaction) {
			hasPendingTransaction = false;
			transactionQueue.enqueueTransaction(pendingTransaction);
		}

		Logger.logEnd();
	}

	@Override
	public void onResumeFragments() {
		super.onResumeFragments();
		Logger.logStart();
		// While the version check is pending there is no service yet, so the permission check is
		// postponed to startBleService through permissionCheckPending.
		if (versionCheckPending) {
			//ステートの復帰前にパーミッション設定された報告を受けた時のためフラグ処理
			permissionCheckPending = true;
			return;
		}
		checkLocationPermission();
		Logger.logEnd();
	}

	/*
	 * トランザクションのコミットを保留し、サービスにバックグラウンド移行を通知する
	 */
	@Override
	public void onPause() {
		super.onPause();
		Logger.logStart();
		// From here every enqueued transaction is held, avoiding commits after state may have been
		// saved; isPaused also makes navigateInitialScreen stash its transaction.
		isPaused = true;
		transactionQueue.deferCommits = true;

		if (null != bleService) {
			// Argument 1 tells the service the activity went to the background; the foreground
			// report sends 0.
			bleService.sendMessage(BleManagerService.ServiceEvent.Background.ordinal(), 1);
		}

		Logger.logEnd();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.logStart();

		// サービスのバインドを外す
		if (null != bleService) {
			// Scanning is stopped before unbinding, while the service reference is still usable.
			bleService.stopScan();
		}
		// Guards against unbinding when startBleService never ran, such as when the forced-update
		// dialog was shown or onCreate returned early.
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
		}
		ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
		// すべてのDialogを閉じる
		if (!DialogUtils.isDialogBlocked()) {
			DialogUtils.dismissAll();
		}
		DialogUtils.setDialogBlocked(false);

		// Receiverの登録解除
		if (receiverRegistered) {
			// receiverRegistered is set only in startBleService, so an activity that never started
			// the service skips unregistering.
			localBroadcastManager.unregisterReceiver(bluetoothStateReceiver);
		}

		//パーミッションダイアログ表示中にアプリが終了された場合に対応
		if (permissionDialog != null && permissionDialog.isShowing()) {
			// A permission dialog still showing at destruction is dismissed here and the reference
			// dropped so it is not reused.
			permissionDialog.dismiss();
			permissionDialog = null;
		}

		Logger.logEnd();
	}

	/**
	 * トランザクションのコミットを管理するキュー.
	 * <pre>
	 * 保留中はトランザクションを溜め、解除時にまとめてコミットする。
	 * </pre>
	 */
	static final class TransactionQueue {
		/**
		 * Transactions held while deferred, committed in insertion order by releaseTransactions.
		 */
		private ArrayList<FragmentTransaction> transactions;
		/**
		 * Set directly by onPause and cleared by releaseTransactions; while true,
		 * enqueueTransaction only stores and never commits.
		 */
		boolean deferCommits = false;

		private TransactionQueue() {
			transactions = new ArrayList<>();
		}

		/**
		 * Clears the flag first, commits every held transaction in order, then empties the list. A
		 * transaction enqueued after this point commits immediately.
		 */
		protected final void releaseTransactions() {
			deferCommits = false;
			for (FragmentTransaction transaction : transactions) {
				transaction.commit();
			}
			this.clearTransactions();
		}

		protected final synchronized void clearTransactions() {
			this.transactions.clear();
		}

		/**
		 * With deferral off the transaction commits at once; with it on it waits for
		 * releaseTransactions, or is dropped by clearTransactions.
		 */
		protected final synchronized void enqueueTransaction(FragmentTransaction transaction) {
			if (deferCommits) {
				transactions.add(transaction);
			} else {
				transaction.commit();
			}
		}
	}

	/*
	 * Googleサインインの結果を受け取り、対応する画面に通知する.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Stays true unless the result is RESULT_OK and the Google sign-in task from the intent
		// succeeded; only then do the request codes below reach the fragments.
		boolean isFailed = true;
		Logger.logDebug("requestCode=" + requestCode + ", resultCode=" + resultCode);
		if (resultCode == Activity.RESULT_OK && GoogleSignIn.getSignedInAccountFromIntent(data).isSuccessful()) {
			isFailed = false;
			// Request codes 1 to 3 are served through the settings tab's
			// BackupAndRestorationFragment and 4 through the help tab's HelpPreferenceFragment.
			// Each acts only when that inner fragment exists and is visible.
			SettingsFragment settingsFragment = (SettingsFragment) getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG);
			switch (requestCode) {
				case 1 :
					if (settingsFragment != null) {
						Logger.logStart();
						// 親ActivityからFragmentのメソッドを直接呼び出すことはできないので、Fragmentから親Activityを取得しその Activity内から取得可能なFragmentを取得する
						RootActivity rootActivity = (RootActivity) settingsFragment.getActivity();
						// 初回起動やプロセスキル時は親ActivityからFragmentを取得できないためnullチェックが必要
						if (rootActivity != null) {
							SettingsFragment.BackupAndRestorationFragment fragment = (SettingsFragment.BackupAndRestorationFragment) rootActivity.getSupportFragmentManager().findFragmentByTag("BackupAndRestorationFragment");
							if (fragment != null && fragment.isVisible()) {
								fragment.loadLastBackupDate();
							}
						}
						Logger.logEnd();
					}
					break;

				case 2 :
					if (settingsFragment != null) {
						Logger.logStart();
						// 親ActivityからFragmentのメソッドを直接呼び出すことはできないので、Fragmentから親Activityを取得しその Activity内から取得可能なFragmentを取得する
						RootActivity rootActivity = (RootActivity) settingsFragment.getActivity();
						// 初回起動やプロセスキル時は親ActivityからFragmentを取得できないためnullチェックが必要
						if (rootActivity != null) {
							SettingsFragment.BackupAndRestorationFragment fragment = (SettingsFragment.BackupAndRestorationFragment) rootActivity.getSupportFragmentManager().findFragmentByTag("BackupAndRestorationFragment");
							if (fragment != null && fragment.isVisible()) {
								fragment.startBackup();
							}
						}
						Logger.logEnd();
					}
					break;

				case 3 :
					if (settingsFragment != null) {
						Logger.logStart();
						// 親ActivityからFragmentのメソッドを直接呼び出すことはできないので、Fragmentから親Activityを取得しその Activity内から取得可能なFragmentを取得する
						RootActivity rootActivity = (RootActivity) settingsFragment.getActivity();
						// 初回起動やプロセスキル時は親ActivityからFragmentを取得できないためnullチェックが必要
						if (rootActivity != null) {
							SettingsFragment.BackupAndRestorationFragment fragment = (SettingsFragment.BackupAndRestorationFragment) rootActivity.getSupportFragmentManager().findFragmentByTag("BackupAndRestorationFragment");
							if (fragment != null && fragment.isVisible()) {
								fragment.startRestoration();
							}
						}
						Logger.logEnd();
					}
					break;
				// ログデータ送信
				case 4:
					HelpFragment helpFragment = (HelpFragment)getSupportFragmentManager().findFragmentByTag(HelpFragment.TAG);
					if (helpFragment != null) {
						Logger.logStart();
						// 親ActivityからFragmentのメソッドを直接呼び出すことはできないので、Fragmentから親Activityを取得しその Activity内から取得可能なFragmentを取得する
						RootActivity rootActivity = (RootActivity) helpFragment.getActivity();
						// 初回起動やプロセスキル時は親ActivityからFragmentを取得できないためnullチェックが必要
						if (rootActivity != null) {
							HelpFragment.HelpPreferenceFragment fragment = (HelpFragment.HelpPreferenceFragment)rootActivity.getSupportFragmentManager().findFragmentByTag("HelpPreferenceFragment");
							if (fragment != null && fragment.isVisible()) {
								fragment.sendLogEmail();
							}
						}
						Logger.logEnd();
					}
					break;

				default:
					Logger.logError("invalid requestCode:" + requestCode);
					break;
			}
		}
		// On failure the sign-in status is read from the "googleSignInStatus" extra when the
		// intent and its extras exist; otherwise status stays null and no error dialog appears.
		if (isFailed) {
			Status status = null;
			if (data != null && data.getExtras() != null) {
				status = (Status) data.getExtras().getParcelable("googleSignInStatus");
			}
			switch (requestCode) {
				case 1:
				case 2:
					// A user cancellation shows nothing; any other status code for requests 1 and
					// 2 shows a backup error carrying that code.
					if (status != null && GoogleSignInStatusCodes.SIGN_IN_CANCELLED != status.getStatusCode()) {
						DialogUtils.showErrorDialog(this, ErrorFactory.createBackupError(AppUtils.CloudResult.SignInFailed, status.getStatusCode()), DialogUtils.DialogType.BackupAndRestore, R.string.ok, 0, null, null);
						return;
					}
					break;
				case 3:
					// Restore (request 3) reports the same failure through the restore variant of
					// the error.
					if (status != null && GoogleSignInStatusCodes.SIGN_IN_CANCELLED != status.getStatusCode()) {
						DialogUtils.showErrorDialog(this, ErrorFactory.createRestoreError(AppUtils.CloudResult.SignInFailed, status.getStatusCode()), DialogUtils.DialogType.BackupAndRestore, R.string.ok, 0, null, null);
					}
					break;
				// ログデータ送信
				case 4:
					// Log sending (request 4) still calls sendLogEmail after a failed sign-in, the
					// same as on success, when the help fragment is visible.
					HelpFragment helpFragment = (HelpFragment)getSupportFragmentManager().findFragmentByTag(HelpFragment.TAG);
					if (helpFragment != null) {
						Logger.logStart();
						// 親ActivityからFragmentのメソッドを直接呼び出すことはできないので、Fragmentから親Activityを取得しその Activity内から取得可能なFragmentを取得する
						RootActivity rootActivity = (RootActivity) helpFragment.getActivity();
						// 初回起動やプロセスキル時は親ActivityからFragmentを取得できないためnullチェックが必要
						if (rootActivity != null) {
							HelpFragment.HelpPreferenceFragment fragment = (HelpFragment.HelpPreferenceFragment)rootActivity.getSupportFragmentManager().findFragmentByTag("HelpPreferenceFragment");
							if (fragment != null && fragment.isVisible()) {
								fragment.sendLogEmail();
							}
						}
						Logger.logEnd();
						return;
					}
					break;

				default:
					break;
			}
		}
	}

	/**
	 * タブエリアの初期登録と表示設定を行う.
	 * <pre>
	 * </pre>
	 */
	public final void setupFooterButtons() {
		//　コントロールエリアに設定する
		findViewById(R.id.footerControlButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchTab(TabType.Treatment, v);
			}
		});

		// The treatment button starts selected, matching currentTab's initial Treatment value.
		findViewById(R.id.footerControlButton).setSelected(true);
		selectedTabView = findViewById(R.id.footerControlButton);

		//　記録エリアに設定する
		findViewById(R.id.footerHistoryButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchTab(TabType.Record, v);
			}
		});

		//　設定エリアに設定する
		findViewById(R.id.footerSettingButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchTab(TabType.Settings, v);
			}
		});

		//　ヘルプエリアに設定する
		findViewById(R.id.footerHelpButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchTab(TabType.Help, v);
			}
		});

		// With pad management on, all five buttons get listeners. Otherwise the pad button gets
		// none and the last footer group is hidden instead.
		if(RegionSettings.getInstance().flags.padManagementEnabled) {
			//　pad管理エリアに設定する
			findViewById(R.id.footerPadManageButton).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switchTab(TabType.PadManagement, v);
				}
			});
        } else {
        	// Pad管理タブを非表示にし、他のタブの余白を調整する
        	ViewGroup linearLayout = (ViewGroup) footerLayout.getChildAt(0);
        	// Starts at index 1, so the first group keeps its margins. Example with five groups:
        	// groups 1 to 3 get the no-pad left margin and group 4 is hidden.
        	for (int i = 1; i < linearLayout.getChildCount(); i++){
			    ViewGroup group = (ViewGroup)linearLayout.getChildAt(i);
        		if (i == linearLayout.getChildCount() - 1) {
        			group.setVisibility(View.GONE);
				} else {
					ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) group.getLayoutParams();
					params.setMargins((int)getResources().getDimension(R.dimen.footer_width_margin_no_pad), 0, 0, 0);
					group.setLayoutParams(params);
				}

			}
		}
	}

	/**
	 * タブの切替え.
	 * <pre>
	 * 指定されたタブ種別のフラグメントにトランザクションを張り、画面を切り替える。
	 * </pre>
	 * @param type タブ種別（TabType）
	 * @param view 選択されたタブのView
	 */
	private void switchTab(TabType type, View view) {
		Logger.logStart();

		// While the guard is active the tap is ignored without updating the tab highlight or
		// currentTab.
		if (AppUtils.tryGuard(false)) {
			// ガード中の場合、処理を行わず(タブを変更させない)、すぐに戻る
			return;
		}
		//　既に選択されているタブをタッチキー押下されても無視する
		if (type == currentTab) {
			// Re-tapping the current tab is a no-op, which also keeps selectTab(..., true) from
			// rebuilding the same tab.
			Logger.logEnd("same tab");
			return;
		}
		String tag = TreatmentFragment.TAG;

		switch(type) {
			case Treatment:
				tag = TreatmentFragment.TAG;
				findViewById(R.id.footerCaution).setVisibility(View.GONE);
				break;

			case Record:
				tag = HistoryFragment.TAG;
				break;

			case Settings:
				tag = SettingsFragment.TAG;
				break;

			case Help:
				tag = HelpFragment.TAG;
				break;

			case PadManagement:
				tag = PadManagementFragment.TAG;
				break;

			default:
				Logger.logError("illegal tab bar item type:" + type);
				tag = TreatmentFragment.TAG;
				findViewById(R.id.footerCaution).setVisibility(View.GONE);
				break;
		}

		// Tabs are kept alive and switched by hide/show; a fragment is created only on the first
		// visit to its tab.
		Fragment targetFragment = getSupportFragmentManager().findFragmentByTag(tag);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		//　下記if文を通るのはFragmentが１度以上生成された場合のみなので、初回通過は各タブにあるFragmentがセットされる
		if (targetFragment != null) {
			// The fragment being left is hidden, not removed, so its state survives until the user
			// returns.
			if (currentTabFragment != null) {	// 既にFragmentがセットされている場合はそれを隠す
				transaction.hide(currentTabFragment);
			}
			// The Help tab is always rebuilt: the existing HelpFragment is removed and a new one
			// takes its place in the container.
			if (tag.equals(HelpFragment.TAG)) {
				// Removed and re-added in the same transaction so the help tab always opens fresh
				// in the USUALLY mode, even after showHelp left a PROVISIONAL instance.
				transaction.remove(targetFragment);
				HelpFragment helpFragment = new HelpFragment();
				Bundle bundle = new Bundle();
				// The mode value is stored one below the ModeType constant; showHelp applies the
				// same offset for PROVISIONAL.
				bundle.putInt("mode_type", HelpFragment.ModeType.USUALLY - 1);
				helpFragment.setArguments(bundle);
				transaction.add(R.id.fragment_container, helpFragment, HelpFragment.TAG);
				targetFragment = helpFragment;
			}
			transaction.show(targetFragment);  // 選択されたフラグメントを表示
		} else {
			switch(type) {
				case Treatment:
					targetFragment = new TreatmentFragment();
					break;

				case Record:
					targetFragment = new HistoryFragment();
					break;

				case Settings:
					targetFragment = new SettingsFragment();
					break;

				case Help:
					targetFragment = new HelpFragment();
					break;

				case PadManagement:
					targetFragment = new PadManagementFragment();
					break;

				default:
					Logger.logError("illegal tab bar item type:" + type);
					targetFragment = new TreatmentFragment();
					break;
			}

			transaction.add(R.id.fragment_container, targetFragment, tag);

			// On the first switch no tab fragment is tracked yet, so an existing treatment
			// fragment, if any, is hidden explicitly behind the new one.
			if (currentTabFragment == null) {
				//アプリ起動時のみ、最初に選択されたフラグメントを強制的に表示
				Fragment fragment = getSupportFragmentManager().findFragmentByTag(TreatmentFragment.TAG);
				if (fragment != null) {
					transaction.hide(fragment);
				}
			} else {
				//既にFragmentがセットされている場合はそれを隠す
				transaction.hide(currentTabFragment);
			}
		}

		// Updated before the transaction is committed, so later switches hide the right fragment
		// even while this transaction is still deferred.
		currentTabFragment = targetFragment;
		transactionQueue.enqueueTransaction(transaction);
		// The footer highlight changes immediately, even when the transaction itself waits in the
		// queue until release.
		updateTabSelection(type, view);
		if (null != bleService) {
			// Tells the service a tab change happened; skipped silently before the service has
			// connected.
			bleService.sendMessage(BleManagerService.ServiceEvent.TabMoved.ordinal(), 0);
		}

		Logger.logEnd();
	}

	/**
	 * アクティブなタブを変更する.
	 * <pre>
	 * 指定されたView のタブをアクティブ（選択された）と表示する。
	 * </pre>
	 * @param type タブ種別（TabType）
	 * @param view 選択されたタブのView
	 */
	private void updateTabSelection(TabType type, View view) {
		// Only one tab view is selected at a time; the previous one is cleared before the new one
		// is marked.
		if (selectedTabView != null) {
			selectedTabView.setSelected(false);
		}
		view.setSelected(true);
		selectedTabView = view;
		currentTab = type;
		Logger.logDebug("set tab type:" + type);
	}

	/**
	 * アクティブなタブを変更する.
	 * <pre>
	 * 指定された種別のタブをアクティブ（選択された）と表示する。
	 * </pre>
	 * @param type タブ種別（TabType）
	 * @param animate 画面も切り替える場合はtrue
	 */
	private void selectTab(TabType type, boolean animate) {
		Logger.logStart();
		View v;
		switch(type) {
			case Treatment:
				v  = findViewById(R.id.footerControlButton);
				break;
			case Record:
				v  = findViewById(R.id.footerHistoryButton);
				break;
			case Settings:
				v  = findViewById(R.id.footerSettingButton);
				break;
			case Help:
				v  = findViewById(R.id.footerHelpButton);
				break;
			case PadManagement:
				v  = findViewById(R.id.footerPadManageButton);
				break;
			default:
				Logger.logError("illegal tab bar item type:" + type);
				v  = findViewById(R.id.footerControlButton);
				break;
		}

		// animate=true goes through switchTab with its guard and same-tab checks and a fragment
		// transaction; false only moves the highlight and currentTab.
		if (animate) {
			switchTab(type, v);
		} else {
			updateTabSelection(type, v);
		}
		Logger.logEnd();
	}

	/**
	 * フッターエリアを表示する.
	 * <pre>
	 * </pre>
	 */
	private void showFooter() {
		if (footerLayout != null) {
			footerLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * フッターエリアを非表示にする.
	 * <pre>
	 * </pre>
	 */
	public final void hideFooter() {
		Logger.logStart();
		if (footerLayout != null) {
			footerLayout.setVisibility(View.GONE);
		}
		Logger.logEnd();
	}

	/**
	 * 警告数表示の設定を行う.
	 * <pre>
	 * Treatment以外のタブ表示中に警告数が増えた場合、警告アイコンを表示する
	 * </pre>
	 * @param count 警告数
	 */
	public final void setWarningCount(int count) {
		// warningCount acts as a baseline that is updated only while the treatment tab is shown or
		// when the count drops.
		Logger.logStart("warningCount:" + count + " mWarningCount:" + warningCount);
		//最新のWarning数に変わったら、Warningアイコンを表示する（Treatment以外のタブの場合）
		if (currentTab != TabType.Treatment) {
			// Example: baseline 2 recorded on Treatment, user on Record. A count of 3 shows the
			// caution icon; a count of 2 or 1 hides it.
			if (warningCount < count) {
				findViewById(R.id.footerCaution).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.footerCaution).setVisibility(View.GONE);
			}
		} else {
			// On the treatment tab the warnings are visible in place, so the icon is hidden and
			// the new count becomes the baseline.
			warningCount = count;
			findViewById(R.id.footerCaution).setVisibility(View.GONE);
		}

		// A falling count lowers the baseline, so a later rise from the lower value shows the icon
		// again. Example: baseline 3, count 1 gives baseline 1, and a later 2 shows it.
		if (warningCount > count) {
			warningCount = count;
		}
		Logger.logEnd();
	}

	/**
	 * 警告アイコンの表示/非表示を設定する.
	 * <pre>
	 * アクティブタブがPad管理エリアの場合は警告は表示させない
	 * </pre>
	 * @param isWarning 表示の場合はtrue、非表示の場合はfalse
	 */
	public final void setWarningVisible(boolean isWarning) {
		Logger.logStart("isWarning:" + isWarning);

		int iconId;
		// The badge lives on the pad tab when that tab exists, otherwise on the help tab;
		// isWarningVisible picks the same view.
		if (RegionSettings.getInstance().flags.padManagementEnabled) {
			iconId = R.id.footerPadManageBadge;
		} else {
			iconId = R.id.footerHelpCaution;
		}
		// On the pad management tab the badge is always hidden, whatever isWarning says.
		if (currentTab != TabType.PadManagement) {
			if (isWarning) {
				findViewById(iconId).setVisibility(View.VISIBLE);
			} else {
				findViewById(iconId).setVisibility(View.GONE);
			}
		} else {
			findViewById(iconId).setVisibility(View.GONE);
		}
		Logger.logEnd();
	}

	public final boolean isWarningVisible() {
		int iconId;
		if (RegionSettings.getInstance().flags.padManagementEnabled) {
			iconId = R.id.footerPadManageBadge;
		} else {
			iconId = R.id.footerHelpCaution;
		}
		return findViewById(iconId).getVisibility() == View.VISIBLE;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public final List<String> getGrantedPermissions(String[] permissions) {
		// Below Android M permissions are install-time, so every requested permission is reported
		// as granted and no dialog is shown.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
			return Arrays.asList(permissions);
		}
		ArrayList<String> grantedPermissions = new ArrayList<String>();
		ArrayList<String> notGrantedPermissions = new ArrayList<String>();
		for (String permission : permissions) {
			if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
				grantedPermissions.add(permission);
			} else {
				notGrantedPermissions.add(permission);
			}
		}
		// The explanatory dialog appears only when none of the requested permissions is held.
		// Example: coarse denied and fine granted returns [fine] with no dialog.
		if (!notGrantedPermissions.isEmpty() && grantedPermissions.isEmpty()) {
			showPermissionInAdvanceDialog(notGrantedPermissions);
		}
		return grantedPermissions;
	}

	/**
	 * 初期画面の作成および遷移を行う.
	 * <pre>
	 * ユーザーポリシー未同意の場合はTutorialFragmentを表示し、
	 * ポリシー変更時はUserPolicyFragmentを表示する。
	 * 接続中のチャンネルがあれば治療画面を、デバイス未登録ならConnectDeviceFragmentを、
	 * それ以外はデバイスサーチ画面を表示する
	 * </pre>
	 */
	private void navigateInitialScreen() {
		Logger.logStart();

		// NonePermission means location was found missing by checkLocationPermission; no screen is
		// built until a later check finds it granted.
		if (getPermissionState(Manifest.permission.ACCESS_COARSE_LOCATION) == PermissionState.NonePermission) {
			// NOTE:パーミッションが無い場合は遷移しない
			Logger.logEnd("none permission");
			return;
		}

		// ダイアログからのPad管理画面遷移
		Intent intent = getIntent();
		// A launch from the pad-expiry notification dialog opens pad management directly, skipping
		// the splash delay and the policy checks.
		if (intent != null && TextUtils.equals("pad_management_from_dialog", intent.getStringExtra("custom_param"))) {
			EventLogger.setPadExpireDialog(getApplicationContext(), true);
			EventLogger.markPadExpireDialogShown(getApplicationContext());
			Fragment padManagementFragment = getSupportFragmentManager().findFragmentByTag(PadManagementFragment.TAG);
			if (padManagementFragment == null) {
				// The service is told to enter the background state before the pad screen replaces
				// the container.
				bleService.enterBackground(true);
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				padManagementFragment = PadManagementFragment.getFragmentType();
				transaction.replace(R.id.fragment_container, padManagementFragment, PadManagementFragment.TAG);
				currentTabFragment = padManagementFragment;
				transactionQueue.enqueueTransaction(transaction);
				setupFooterButtons();
				selectTab(TabType.PadManagement, false);
				showFooter();
			}
			return;
		}

		// 起動時画像の表示時間調整
		long elapsedMillis = System.currentTimeMillis() - createTimeMillis;
		// Keeps the launch image on screen for at least one second after onCreate. Example: 300 ms
		// elapsed sleeps 700 ms; 1200 ms elapsed does not sleep.
		long displayTime = 1000 - elapsedMillis;
		if (displayTime > 0) {
			try {
				Thread.sleep(displayTime);
			} catch (InterruptedException e) {
				// 中断された場合は何もせず処理続行
			}
		}

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// 1 means a newer policy needs agreement, 2 means no agreement yet, and 0 means nothing to
		// show.
		int type = getUserPolicyState();
		if (type == 1) {
			// 最新のユーザーポリシーに同意していない場合
			String returnFragmentName;
			// After agreement the policy screen goes to device registration when slot 0 has no
			// UUID, otherwise to device search.
			if (DevicePreferences.getUuid(this, 0) == null) {
				returnFragmentName = "ConnectDeviceFragment";
			} else {
				returnFragmentName = "DeviceSearchFragment";
			}
			showUserPolicyWithTransition(returnFragmentName);
			return;
		} else if (type == 0) {
			// Its return value is not used, so the footer mode has no effect on this navigation.
			getFooterMode();
		} else if (type == 2) {
			// First run with no agreement shows the tutorial; the permission-in-advance event is
			// logged here once, if the location dialog was shown earlier.
			TutorialFragment fragment = new TutorialFragment();
			transaction.replace(R.id.fragment_container, fragment, TutorialFragment.TAG);
			transactionQueue.enqueueTransaction(transaction);

			if (locationPermissionInAdvance) {
				EventLogger.logActivityEvent(this, "Authority_permit", null);
				locationPermissionInAdvance = false;
			}
			return;
		}

		// Any connected channel wins over the registration and search screens. An existing
		// treatment fragment is left as is, and only a missing one is created.
		for (int ch = 0; ch < bleService.channels.size(); ch++) {
			if (bleService.isChannelConnected(ch)) {
				Logger.logEnd("conneceted ch:" + ch);
				Fragment fragment = getSupportFragmentManager().findFragmentByTag(TreatmentFragment.TAG);
				if (null == fragment) {
					bleService.enterBackground(true);
					transaction = getSupportFragmentManager().beginTransaction();
					fragment = new TreatmentFragment();
					transaction.replace(R.id.fragment_container, fragment, TreatmentFragment.TAG);
					transactionQueue.enqueueTransaction(transaction);
				}

				return;
			}
		}
		ConnectDeviceFragment.ModeType mode = ConnectDeviceFragment.ModeType.InitialRegistration;

		// When isRetentionTutorialShown returns true, both retention markers are written; when it
		// returns false, neither is.
		if (AppPreferences.isRetentionTutorialShown(this)) {
			AppPreferences.markRetentionTutorialShown(this);
			AppPreferences.markRetentionTurms(this);
		}

		// No UUID stored for device slot 0 means no registered device, so the registration screen
		// opens in InitialRegistration mode.
		if (DevicePreferences.getUuid(this, 0) == null) {
			Fragment fragment = new ConnectDeviceFragment();
			Bundle args = new Bundle();
			args.putInt("mode_type", mode.ordinal());
			fragment.setArguments(args);
			transaction.replace(R.id.fragment_container, fragment, ConnectDeviceFragment.TAG);
		} else {
			// bleサービスのチャンネル情報を消去
			bleService.resetChannels();
			DeviceSearchFragment fragment = new DeviceSearchFragment();
			transaction.replace(R.id.fragment_container, fragment, DeviceSearchFragment.TAG);
		}
		// Only one transaction can wait here; a second stash while paused overwrites the first.
		// onResume or onApplicationResume hands it to the queue.
		if (isPaused) {
			pendingTransaction = transaction;
			hasPendingTransaction = true;
			return;
		}
		transactionQueue.enqueueTransaction(transaction);
		Logger.logEnd();
	}

	/**
	 * onRequestPermissionsResult
	 * @param requestCode リクエストコード
	 * @param permissions パーミッション
	 * @param grantResults 結果
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Logger.logStart();
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
			return;
		}

		// Only request code 1, the one used by showPermissionInAdvanceDialog, records
		// per-permission results. An empty result array, as when the request is interrupted,
		// leaves granted true.
		boolean granted = true;
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0) {
					for (int i = 0; i < grantResults.length; i++) {
						if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
							// Each denied permission is marked PermissionDenyedByUser, which makes
							// checkLocationPermission stop before navigating.
							setPermissionState(permissions[i],PermissionState.PermissionDenyedByUser);
							granted = false;
						} else {
							setPermissionState(permissions[i],PermissionState.PermissionGranted);
						}
					}
				}
		}
		if (granted) {
			Logger.logDebug("request permission granted!");
		} else {
			// 拒否された権限に応じてダイアログを出すか、再表示しない設定を保存する
			int str = R.string.permission_warning_location;
			// Location denial takes priority, then storage; the final fallback uses location with
			// the default location message.
			String permission;
			if (getPermissionState(Manifest.permission.ACCESS_COARSE_LOCATION)
					== PermissionState.PermissionDenyedByUser) {
				permission = Manifest.permission.ACCESS_COARSE_LOCATION;
			} else if (getPermissionState(Manifest.permission.WRITE_EXTERNAL_STORAGE)
					== PermissionState.PermissionDenyedByUser) {
				str = R.string.permission_warning_storage;
				permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
			} else {
				permission = Manifest.permission.ACCESS_COARSE_LOCATION;
			}
			// When the system would still show its dialog, the app explains and offers settings.
			// Otherwise the denial is final and "never ask again" is persisted for that
			// permission.
			if (shouldShowRequestPermissionRationale(permission)) {
				showPermissionDeniedDialog(str, permission);
			} else{
				setNeverAskAgain(getApplicationContext(), permission, true);
			}
		}
		Logger.logEnd();
	}

	/**
	 * バックキー押下時のイベントを捕捉する.
	 * <pre>
	 * バックキー押下を表示中のFragmentに通知する。
	 * </pre>
	 */
	@Override
	public void onBackPressed() {
		// The default activity back handling is never invoked; the back key only reaches a visible
		// BaseFragment, which must pop or close things itself.
		boolean notified = false;
		String name = "";
		FragmentManager fm = getSupportFragmentManager();
		int count = fm.getBackStackEntryCount();
		// バックスタックにエントリがある場合(WebViewなど)
		if (0 != count) {
			// Only entries named "directHelp" or "errorHelp" map to a fragment tag; any other top
			// entry leaves name empty, so no fragment is found for it.
			String tag = fm.getBackStackEntryAt(count - 1).getName();
			Logger.logDebug("targetFragment name=" + tag);
			if (null != tag) {
				if (tag.equals("directHelp")) {
					name = HelpDirectWebViewFragment.TAG;
				} else if (tag.equals("errorHelp")) {
					name = HelpWebViewFragment.TAG;
				}
			}
			// A web-view help page on top of the stack gets the back key first, but only if it is
			// not hidden.
			Fragment targetFragment = fm.findFragmentByTag(name);
			if (null != targetFragment
					&& targetFragment instanceof BaseFragment) {
				// BACKイベントを通知したらnotifiedフラグをtrueにする
				if (!targetFragment.isHidden()) {
					Logger.logDebug("notify onBackKeyPressed name=" + tag);
					((BaseFragment)targetFragment).onBackPressed();
					notified = true;
				}
			}
		}
		// 表示中のFragmentのうち最後に追加されたものに通知する
		List<Fragment> fragments = fm.getFragments();

		// Fallback: the most recently added fragment that is a visible BaseFragment receives the
		// event, and no other fragment does.
		if (null != fragments && !notified) {	// 未通知の時のみ処理
			for (int i = fragments.size() - 1; i >= 0; i--) {
				Fragment target = fragments.get(i);
				if (null != target && target instanceof BaseFragment) {
					if (!target.isHidden()) {
						((BaseFragment)target).onBackPressed();
						notified = true;
						break;
					}
				}
			}
		}
	}

	/**
	 * フル画面ガイダンス表示.
	 * <pre>
	 * </pre>
	 * @param Level 画面タイプ
	 */
	public final void showFullScreenGuidance(int Level) {
		//フル画面ガイダンスの表示　レベルによって異なる画像を表示する
		int resId = 0;
		// Levels other than the four listed keep the previously set background and only make the
		// overlay visible.
		if (Level == AppUtils.Level.LEVEL_1) {
			resId = R.drawable.guidance_android_start;
		} else if (Level == AppUtils.Level.LEVEL_2) {
			resId = R.drawable.guidance_android_tens;
		} else if (Level == AppUtils.Level.LEVEL_3) {
			resId = R.drawable.guidance_android_mcr;
		} else if (Level == AppUtils.Level.LEVEL_4) {
			resId = R.drawable.guidance_android_pain;
		}
		if(resId != 0) {
			findViewById(R.id.full_screen_guidance).setBackgroundResource(resId);
		}

		findViewById(R.id.full_screen_guidance).setVisibility(View.VISIBLE);
		findViewById(R.id.full_screen_guidance).setClickable(true);
		// Tapping the overlay hides it through hideFullScreenGuidance, which also notifies the
		// service.
		findViewById(R.id.full_screen_guidance).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideFullScreenGuidance();
			}
		});
	}

	/**
	 * フル画面ガイダンス非表示.
	 * <pre>
	 * </pre>
	 */
	public final void hideFullScreenGuidance() {
		findViewById(R.id.full_screen_guidance).setVisibility(View.GONE);
		if (null != bleService) {
			// The service learns the overlay closed only when it is connected; otherwise the
			// overlay just disappears.
			bleService.sendMessage(BleManagerService.ServiceEvent.FullScreenGuidanceClosed.ordinal(), 0);
		}
	}

	/**
	 * デバイス接続画面を表示する.
	 * <pre>
	 * </pre>
	 * @param fragment フラグメント
	 * @param mode モード
	 * @param removeFlag フラグ
	 */
	public final void showConnectDevice(BaseFragment fragment, ConnectDeviceFragment.ModeType mode, boolean removeFlag) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// 呼び出し元が治療画面以外の場合は治療タブに切り替えて治療画面を隠す
		Fragment treatmentFragment = getSupportFragmentManager().findFragmentByTag(TreatmentFragment.TAG);
		// When the caller is not the treatment screen, switchTab queues its own transaction first.
		// This one then also hides the treatment fragment so the connect screen is the one
		// visible.
		if (treatmentFragment != null
				&& !fragment.fragmentName.equals(TreatmentFragment.TAG)) {
			selectTab(TabType.Treatment, true);
			transaction.hide(treatmentFragment);
		}

		ConnectDeviceFragment newFragment = new ConnectDeviceFragment();
		// Bundleに画面モードを設定する
		Bundle args = new Bundle();
		args.putInt("mode_type", mode.ordinal());
		newFragment.setArguments(args);

		// removeFlag keeps the caller alive but hidden under the new screen; otherwise replace
		// removes what the main container holds.
		if (removeFlag) {
			transaction.hide(fragment);
			transaction.add(R.id.fragment_container, newFragment, ConnectDeviceFragment.TAG);
		} else {
			transaction.replace(R.id.fragment_container, newFragment, ConnectDeviceFragment.TAG);
		}

		transactionQueue.enqueueTransaction(transaction);
	}

	/**
	 * デバイス検索画面に戻す.
	 * <pre>
	 * 端末画面の向きがLandscapeの場合はPortraitに戻し、
	 * 全てのFragmentを削除してデバイス検索画面を表示する。
	 * </pre>
	 */
	public final void resetToDeviceSearch() {
		// Only an explicitly requested landscape is reset; other orientation settings are left as
		// they are.
		if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		for (Fragment fragment : getSupportFragmentManager().getFragments()) {
			if (null != fragment) {
				transaction.remove(fragment);
			}
		}
		// bleサービスのチャンネル情報を消去
		bleService.resetChannels();
		// Every fragment is removed and the service's channel state reset before the search screen
		// appears, so nothing from the previous session stays attached.
		transaction.replace(R.id.fragment_container, new DeviceSearchFragment(), DeviceSearchFragment.TAG);
		transactionQueue.enqueueTransaction(transaction);
	}

	/**
	 * 治療画面を表示する.
	 * <pre>
	 * stackFlagがtrueの場合は既存の治療画面を表示し、
	 * falseの場合は新たに治療画面を生成して置き換える
	 * </pre>
	 * @param stackFlag フラグ
	 * @param messages Messageリスト
	 * @param ch チャンネル
	 * @param resetFlag フラグ
	 */
	public final void showTreatment(boolean stackFlag, ArrayList<Integer> messages, int ch, boolean resetFlag) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		// stackFlag reuses the existing treatment fragment. If it does not exist, the transaction
		// only removes the connect screen.
		if (stackFlag) {
			Fragment device = getSupportFragmentManager().findFragmentByTag(ConnectDeviceFragment.TAG);
			if (device != null) {
				transaction.remove(device);
			}
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(TreatmentFragment.TAG);
			if (fragment != null) {
				// -1 means keep the channel the treatment screen already shows.
				if (ch != -1) {
					((TreatmentFragment) fragment).selectChannel(ch);
				}
				transaction.show(fragment);
			}
			transactionQueue.enqueueTransaction(transaction);
		} else {
			// 検索画面と接続画面を削除し、新しい治療画面に置き換える
			Fragment search = getSupportFragmentManager().findFragmentByTag(DeviceSearchFragment.TAG);
			if (search != null) {
				transaction.remove(search);
			}
			Fragment device = getSupportFragmentManager().findFragmentByTag(ConnectDeviceFragment.TAG);
			if (device != null) {
				transaction.remove(device);
			}

			Bundle bundle = new Bundle();
			TreatmentFragment fragment = new TreatmentFragment();
			// The message list is copied into the bundle. clear_channel_information is always set,
			// so the new fragment receives resetFlag either way.
			if (messages != null) {
				bundle.putIntegerArrayList("show_message", new ArrayList<>(messages));
			}
			bundle.putBoolean("clear_channel_information", resetFlag);
			fragment.setArguments(bundle);
			transaction.replace(R.id.fragment_container, fragment, TreatmentFragment.TAG);

			transactionQueue.enqueueTransaction(transaction);
			currentTabFragment = fragment;
			setupFooterButtons();
		}

		// Both branches end with the treatment tab highlighted without another transaction; the
		// footer itself is not made visible here.
		selectTab(TabType.Treatment, false);
	}

	/**
	 * Userポリシー画面を表示する.
	 * <pre>
	 * ユーザーポリシー表示を行う。
	 * </pre>
	 */
	public final void showUserPolicyFragment() {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.fragment_container, new UserPolicyFragment(), UserPolicyFragment.TAG);
		transactionQueue.enqueueTransaction(transaction);
	}

	/**
	 * Userポリシー画面を表示する.
	 * <pre>
	 * </pre>
	 * @param returnFragmentName 同意OK押下時の遷移先のName
	 */
	private void showUserPolicyWithTransition(String returnFragmentName) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		UserPolicyFragment fragment = new UserPolicyFragment();
		Bundle args = new Bundle();
		// UserPolicyFragment reads this name to decide where to go after the user agrees.
		args.putString("transition", returnFragmentName);
		fragment.setArguments(args);
		transaction.replace(R.id.fragment_container, fragment, UserPolicyFragment.TAG);
		transactionQueue.enqueueTransaction(transaction);
	}

	/**
	 * プライバシーポリシー画面を表示する.
	 * <pre>
	 * プライバシーポリシー表示を行う。
	 * </pre>
	 * @param transition 遷移先のName
	 */
	public final void showPrivacyPolicy(String transition) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		PrivacyPolicyFragment fragment = new PrivacyPolicyFragment();
		Bundle args = new Bundle();
		args.putString("transition", transition);
		// Passes the static dialog flag; resetPrivacyDialogFlag clears it for later calls.
		args.putBoolean("isShowDialog", isShowDialog);
		fragment.setArguments(args);
		transaction.replace(R.id.fragment_container, fragment, PrivacyPolicyFragment.TAG);
		transactionQueue.enqueueTransaction(transaction);
	}

	/**
	 * ヘルプを表示する.
	 * <pre>
	 * 現在表示されているfragmentを隠し、ヘルプ画面を新規に生成して表示する。
	 * 隠したFragmentはヘルプを閉じる時に再表示するため、別に取っておく。
	 * </pre>
	 */
	public final void showHelp() {
		Fragment help = getSupportFragmentManager().findFragmentByTag(HelpFragment.TAG);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		// 表示中のBaseFragmentを取得する
		Fragment base = null;
		// The first visible BaseFragment other than help, in fragment manager order, is hidden and
		// remembered so hideHelp can restore it.
		for (Fragment frag : getSupportFragmentManager().getFragments()) {
			if (frag instanceof BaseFragment
					&& !frag.equals(help)
					&& frag.isAdded()
					&& !frag.isHidden()
					&& frag.getView() != null
					&& frag.getView().getVisibility() == View.VISIBLE) {
				base = frag;
				break;
			}
		}
		if (null != base) {
			transaction.hide(base);
			previousFragment = base;
		}
		// An existing help fragment is replaced by a new one in PROVISIONAL mode, so both branches
		// leave a fresh instance.
		if (help != null) {
			transaction.remove(help);
			HelpFragment helpfragment = new HelpFragment();
			Bundle bundle = new Bundle();
			bundle.putInt("mode_type", HelpFragment.ModeType.PROVISIONAL - 1);
			helpfragment.setArguments(bundle);
			transaction.add(R.id.fragment_container, helpfragment, HelpFragment.TAG);
		} else {
			HelpFragment helpfragment = new HelpFragment();
			Bundle bundle = new Bundle();
			bundle.putInt("mode_type", HelpFragment.ModeType.PROVISIONAL - 1);
			helpfragment.setArguments(bundle);
			transaction.add(R.id.fragment_container, helpfragment, HelpFragment.TAG);
		}
		transactionQueue.enqueueTransaction(transaction);
	}

	/**
	 * ヘルプを閉じる(ヘルプ画面を非表示にする).
	 * <pre>
	 * 前の画面を再表示する。前の画面がConnectDeviceFragment以外の場合はフッターも表示する
	 * </pre>
	 */
	public final void hideHelp() {
		Fragment help = getSupportFragmentManager().findFragmentByTag(HelpFragment.TAG);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		if (help != null) {
			transaction.hide(help);
		}

		// previousFragment is consumed once; a second hideHelp without showHelp only hides help.
		// The footer returns except over the device connect screen.
		if (previousFragment != null) {
			transaction.show(previousFragment);
			if (!ConnectDeviceFragment.TAG.equals(previousFragment.getTag())) {
				showFooter();
			}
			previousFragment = null;
		}

		transactionQueue.enqueueTransaction(transaction);
	}

	/**
	 * エラーヘルプ画面を表示する.
	 * <pre>
	 * エラーコードに対応したヘルプ画面を表示する
	 * </pre>
	 * @param error エラーコード
	 */
	public final void showErrorHelp(String error) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		HelpWebViewFragment helpWebViewFragment = new HelpWebViewFragment();
		Bundle bundle = new Bundle();
		bundle.putString("error_code", error);
		helpWebViewFragment.setArguments(bundle);
		transaction.add(R.id.fragment_full_container, helpWebViewFragment, HelpWebViewFragment.TAG);
		// The back stack name is what onBackPressed and errorHelpBackStackListener look for, so it
		// must stay "errorHelp".
		transaction.addToBackStack("errorHelp");
		//バックスタックの変化を監視し、ヘルプが閉じられたことを検出する
		getSupportFragmentManager().addOnBackStackChangedListener(errorHelpBackStackListener);
		transactionQueue.enqueueTransaction(transaction);
	}

	/**
	 * ダイレクトヘルプ画面を表示する.
	 * <pre>
	 * 指定されたヘルプコンテンツを表示する
	 * </pre>
	 * @param helpContents ヘルプコンテンツ
	 */
	public final void showDirectHelp(String helpContents) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		HelpDirectWebViewFragment helpWebViewFragment = new HelpDirectWebViewFragment();
		Bundle bundle = new Bundle();
		bundle.putString("help_contents", helpContents);
		helpWebViewFragment.setArguments(bundle);
		transaction.add(R.id.fragment_full_container, helpWebViewFragment, HelpDirectWebViewFragment.TAG);
		// Same pattern as showErrorHelp with the "directHelp" name, watched by
		// directHelpBackStackListener.
		transaction.addToBackStack("directHelp");
		//バックスタックの変化を監視し、ヘルプが閉じられたことを検出する
		getSupportFragmentManager().addOnBackStackChangedListener(directHelpBackStackListener);
		transactionQueue.enqueueTransaction(transaction);
	}

	/**
	 * 疼痛記録画面を切り替える.
	 * <pre>
	 * </pre>
	 * @param tag フラグメントのタグ
	 * @param flag フラグ
	 * @param remove 削除フラグ
	 */
	public final void showPainHistory(String tag, boolean flag, boolean remove) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();

		// Opening the add-pain screen hides or removes the body and list views depending on
		// remove; flag is also passed to the body view as its user-visible hint.
		if (HistoryFragment.AddPainFragment.TAG.equals(tag)) {
			// PainHistoryBodyViewFragmentを隠す
			Fragment host = fm.findFragmentByTag(HistoryFragment.PainHistoryBodyViewFragment.TAG);
			if (host != null) {
				if (!remove) {
					host.setUserVisibleHint(flag);
					transaction.hide(host);
				} else {
					transaction.remove(host);
				}
			}
			// HistoryListFragmentを隠す
			host = fm.findFragmentByTag(HistoryFragment.HistoryListFragment.TAG);
			if (host != null) {
				if (!remove) {
					transaction.hide(host);
				} else {
					transaction.remove(host);
				}
			}

			Fragment fragment = fm.findFragmentByTag(tag);
			if (fragment == null) {
				transaction.add(R.id.pain_history_fragment_container, new HistoryFragment.AddPainFragment(), tag);
			} else {
				// With remove set an existing add-pain screen is dropped and a fresh one added, so
				// its input starts empty.
				if (!remove) {
					transaction.show(fragment);
				} else {
					if (fragment != null) {
						transaction.remove(fragment);
					}
					transaction.add(R.id.pain_history_fragment_container, new HistoryFragment.AddPainFragment(), tag);
				}
			}
		} else if (HistoryFragment.PainHistoryBodyViewFragment.TAG.equals(tag)) {
			// AddPainFragmentを隠す
			Fragment host = fm.findFragmentByTag(HistoryFragment.AddPainFragment.TAG);
			if (host != null) {
				transaction.hide(host);
			}
			// HistoryListFragmentを隠す
			host = fm.findFragmentByTag(HistoryFragment.HistoryListFragment.TAG);
			if (host != null) {
				transaction.hide(host);
			}

			Fragment fragment = fm.findFragmentByTag(tag);
			// The body view is created on first use; later calls only update its visible hint and
			// show it.
			if (fragment == null) {
				transaction.add(R.id.pain_history_fragment_container, new HistoryFragment.PainHistoryBodyViewFragment(), tag);
			} else {
				fragment.setUserVisibleHint(flag);
				transaction.show(fragment);
			}
		}

		// A tag matching neither branch still enqueues the empty transaction.
		transactionQueue.enqueueTransaction(transaction);
	}

	/**
	 * 疼痛記録の表示形式を切り替える.
	 * <pre>
	 * リスト表示もしくはボディ表示を切替える
	 * </pre>
	 * @param fragmentName フラグメント名
	 */
	public final void switchHistoryView(String fragmentName) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();

		// Exactly one of the list and body views is shown afterwards; the missing one is created
		// in the pain history container.
		if (HistoryFragment.HistoryListFragment.TAG.equals(fragmentName)) {
			// ボディ表示を隠してリスト表示にする
			Fragment fragment = fm.findFragmentByTag(HistoryFragment.PainHistoryBodyViewFragment.TAG);
			if (fragment != null) {
				transaction.hide(fragment);
			}

			fragment = fm.findFragmentByTag(fragmentName);
			if (fragment == null) {
				transaction.add(R.id.pain_history_fragment_container, new HistoryFragment.HistoryListFragment(), fragmentName);
			} else {
				transaction.show(fragment);
			}
		} else if (HistoryFragment.PainHistoryBodyViewFragment.TAG.equals(fragmentName)) {
			// リスト表示を隠してボディ表示にする
			Fragment fragment = fm.findFragmentByTag(HistoryFragment.HistoryListFragment.TAG);
			if (fragment != null) {
				transaction.hide(fragment);
			}

			fragment = fm.findFragmentByTag(fragmentName);
			if (fragment == null) {
				transaction.add(R.id.pain_history_fragment_container, new HistoryFragment.PainHistoryBodyViewFragment(), fragmentName);
			} else {
				transaction.show(fragment);
			}
		}
		transactionQueue.enqueueTransaction(transaction);
	}

	/**
	 * 設定画面サブ画面を閉じる.
	 * <pre>
	 * </pre>
	 * @param subPreferenceFragment フラグメント
	 * @param isShowSubFragment trueの場合はサブ画面の削除のみ行う
	 */
	public final void toggleSettingsFragment(Fragment subPreferenceFragment, boolean isShowSubFragment) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		// true only removes the sub screen. false also shows the "SettingsPreferenceFragment" main
		// list again before removing the sub screen.
		if (isShowSubFragment) {
			transaction.remove(subPreferenceFragment);
		} else {
			Fragment preferenceFragment = fm.findFragmentByTag("SettingsPreferenceFragment");
			if (preferenceFragment != null) {
				transaction.show(preferenceFragment);
			}
			transaction.hide(subPreferenceFragment);
			transaction.remove(subPreferenceFragment);
		}
		transactionQueue.enqueueTransaction(transaction);
	}

	/**
	 * 設定画面サブ画面を表示する.
	 * <pre>
	 * </pre>
	 * @param preferenceFragment フラグメント
	 * @param tag タグ
	 * @param prevFragment 1つ前のフラグメント
	 */
	public final void showSettingsSubFragment(Fragment preferenceFragment, String tag,Fragment prevFragment) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// The new sub screen is added and the previous one hidden, not removed, so
		// toggleSettingsFragment can return to it.
		transaction.add(R.id.settings_fragment_container, preferenceFragment, tag);
		transaction.show(preferenceFragment);
		if (prevFragment != null) {
			transaction.hide(prevFragment);
		}
		transactionQueue.enqueueTransaction(transaction);
	}

	/**
	 * fragmentの追加（Pad管理）.
	 * <pre>
	 * </pre>
	 * @param fm フラグメントマネージャー
	 * @param fragment フラグメント
	 * @param name 画面名
	 */
	public final void addPadManageFragment(FragmentManager fm, Fragment fragment, String name) {
		// Uses the manager passed in, for example a child manager, but still commits through the
		// shared queue.
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.add(R.id.pad_manage_fragment_container, fragment, name);
		transaction.show(fragment);
		transactionQueue.enqueueTransaction(transaction);
	}

	/**
	 * エリア選択の表示.
	 * <pre>
	 * </pre>
	 */
	public final void showAreaSelect() {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		AreaSelectFragment areaSelect = new AreaSelectFragment();
		transaction.replace(R.id.fragment_container, areaSelect, AreaSelectFragment.TAG);
		transactionQueue.enqueueTransaction(transaction);
	}

	/**
	 * ヘルプ画面へのFragmentの追加.
	 * <pre>
	 * </pre>
	 * @param fragment フラグメント
	 * @param tag タグ
	 * @param isBackStack バックスタック
	 * @param name 画面名
	 */
	public final void showHelpFragment(Fragment fragment, String tag, boolean isBackStack, String name) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// The optional back stack name lets onBackPressed and the system pop this page; without it
		// the page stays until removed.
		transaction.add(R.id.help_fragment_container, fragment, tag);
		if (isBackStack) {
			transaction.addToBackStack(name);
		}
		 transactionQueue.enqueueTransaction(transaction);
	}

	/**
	 * fragmentの追加(Pad管理、バックスタックあり).
	 * <pre>
	 * </pre>
	 * @param fm フラグメントマネージャー
	 * @param fragment フラグメント
	 * @param name 画面名
	 */
	public final void addPadManageFragmentToBackStack(FragmentManager fm, Fragment fragment, String name) {
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.add(R.id.pad_manage_fragment_container, fragment, name);
		// Pushed with a null name, so onBackPressed finds no named web-view entry and falls back
		// to the visible-fragment walk.
		transaction.addToBackStack(null);
		transactionQueue.enqueueTransaction(transaction);
	}

	public final void setPermissionState(String permissionName,PermissionState state) {
		permissionStates.put(permissionName, state);
	}

	public final PermissionState getPermissionState(String permissionName) {
		return permissionStates.get(permissionName);
	}

	/**
	 * アクセス権限拒否のダイアログ表示
	 * @param StringId ダイアログに表示する文言のリソースID
	 * @param permission ダイアログに対応する権限
	 */
	public final void showPermissionDeniedDialog(int StringId, final String permission) {
		// Only one permission dialog exists at a time; the same field serves the in-advance
		// dialog, so either one blocks the other.
		if (null != permissionDialog && permissionDialog.isShowing()) {
			// 既にダイアログが表示されている場合は何もしない
			Logger.logDebug("PermissionDeniedDialog already showing, do nothing.");
			return;
		}

		permissionDialog = DialogUtils.showMessageDialog(this,
				StringId,
				null,
				R.string.ok,
				R.string.permission_warning_to_settings,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// OK closes the app while coarse location is still denied, even when the
						// dialog was shown for storage.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
								finish();
							}
						}
					}
				},
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
								Uri.parse("package:" + getPackageName()));
						startActivity(intent);
						// The settings-dialog state lets checkLocationPermission tell, on return,
						// whether the user granted the permission there.
						setPermissionState(permission,PermissionState.PermissionDenyedAndToSettings);
					}
				});

		// Only the location variant of the dialog is logged as an analytics event.
		if (StringId == R.string.permission_warning_location) {
			EventLogger.logActivityEvent(this, "Authority_settings_dialog", null);
		}
	}

	/**
	 * アクセス権限取得を促すダイアログ表示
	 * @param permissions 取得を促す権限一覧
	 */
	private void showPermissionInAdvanceDialog(final ArrayList<String> permissions) {
		if (null != permissionDialog && permissionDialog.isShowing()) {
			// 既にダイアログが表示されている場合は何もしない
			Logger.logDebug("PermissionInAdvanceDialog already showing, do nothing.");
			return;
		}

		int StringId;
		// Only the first missing permission picks the message, but the request below asks for all
		// listed permissions with request code 1.
		if (permissions.get(0).equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
			StringId = R.string.permission_warning_in_advance_location;
			locationPermissionInAdvance = true;
		} else if (permissions.get(0).equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			StringId = R.string.permission_warning_in_advance_storage;
		} else {
			StringId = R.string.permission_warning_in_advance_location;
		}
		permissionDialog = DialogUtils.showOkDialog(this, StringId, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
					// The result arrives in onRequestPermissionsResult under the same request code
					// 1.
					RootActivity.this.requestPermissions(permissions.toArray(new String[permissions.size()]), 1);
				}
			}
		});

		// The flag is left set so the tutorial branch of navigateInitialScreen can log the
		// follow-up event once.
		if (locationPermissionInAdvance) {
			EventLogger.logActivityEvent(this, "Authority_location_dialog", null);
		}
	}

	/**
	 * "次回から表示しない"を設定する.
	 * <pre>
	 * </pre>
	 * @param context コンテキスト
	 * @param permission パーミッション
	 * @param neverAsk 表示しない
	 */
	public static void setNeverAskAgain(Context context, String permission, boolean neverAsk){
		// A null context makes this a no-op; isNeverAskAgain returns false for it.
		if (context == null){
			return;
		}

		SharedPreferences sp = context.getSharedPreferences("permission", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();

		// Coarse location has its own key; every other permission shares the storage key, so they
		// share one flag.
		String key;
		if (permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
			key = "KEY_NEVER_ASK_AGAIN_LOCALE";
		} else {
			key = "KEY_NEVER_ASK_AGAIN_STORAGE";
		}
		editor.putBoolean(key, neverAsk);
		editor.apply();
	}

	/**
	 * "次回から表示しない"の値を取得する.
	 * <pre>
	 * </pre>
	 * @param context コンテキスト
	 * @param permission パーミッション
	 * @return true:表示しない
	 */
	public static boolean isNeverAskAgain(Context context, String permission){
		if (context == null){
			return false;
		}

		SharedPreferences sp = context.getSharedPreferences("permission", Context.MODE_PRIVATE);
		String key;
		// Uses the same key choice as setNeverAskAgain; a flag never written reads as false.
		if (permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
			key = "KEY_NEVER_ASK_AGAIN_LOCALE";
		} else {
			key = "KEY_NEVER_ASK_AGAIN_STORAGE";

		}
		return sp.getBoolean(key, false);
	}

	/**
	 * ユーザーポリシーの状態を返す.
	 * @return 0: 再表示不要, 1:ポリシーの変更あり, 2:ユーザーポリシー未同意
	 */
	private int getUserPolicyState() {
		// Stays 0 when a record exists but holds no entry for the selected area, or for areas
		// without a rule below.
		int result = 0;
		String area = AppPreferences.getSelectedArea(getApplicationContext()).code;
		String userPolicyVersions = getApplicationContext().getSharedPreferences("user_policy", Context.MODE_PRIVATE).getString("KEY_USER_POLICY_VERSION", null);
		// Stored as comma-separated "area/version" pairs. Example: area JP with "JP/1,CN/1" finds
		// "1", which differs from "2", so the result is 1.
		if (userPolicyVersions != null) {
			String[] versions = userPolicyVersions.split(",", 0);
			for (String version : versions) {
				String[] contents = version.split("/", 0);
				// Every matching pair is checked, so with duplicate area entries any mismatching
				// one sets 1.
				if (contents[0].equals(area)) {
					//各国のユーザーポリシーを見て、表示必要条件を満たす場合はユーザーポリシーを再表示する
					switch (area) {
						case "JP":
							if (!"2".equals(contents[1])) {
								result = 1;
							}
							break;
						case "CN":
							if (!"1".equals(contents[1])) {
								result = 1;
							}
							break;
						case "TW":
							if (!"1".equals(contents[1])) {
								result = 1;
							}
							break;
					}
				}
			}
		} else {
			// 同意済みバージョンの記録が無い場合
			boolean isUserPolicyAgreed = AppPreferences.isUserPolicyAgreed(this);
			// Agreement without a version record gives 1 for JP and 0 for every other area.
			if (isUserPolicyAgreed) {
				//各国のユーザーポリシーを見て、表示必要条件を満たす場合はユーザーポリシーを再表示する
				switch (area) {
					case "JP":
						if (!"2".equals("1")) {
							result = 1;
						}
						break;
					default:
						break;
				}
			} else {
				// ユーザーポリシー未同意
				result = 2;	//Tutorialを表示するフラグ
			}
		}

		return result;
	}

	/**
	 * 常に0を返す.
	 * @return 0
	 */
	public static int getFooterMode() {
		if (!RegionSettings.getInstance().flags.footerModeEnabled) {
			return 0;

		} else {
			return 0;
		}
	}

	public final void showInitialRegistration() {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		Fragment fragment = new ConnectDeviceFragment();
		Bundle args = new Bundle();
		args.putInt("mode_type", ConnectDeviceFragment.ModeType.InitialRegistration.ordinal());
		fragment.setArguments(args);
		transaction.replace(R.id.fragment_container, fragment, ConnectDeviceFragment.TAG);
		transactionQueue.enqueueTransaction(transaction);
	}

	public final void showDeviceSearchFragment() {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// Channel state is reset before the search screen is queued; the method requires a
		// connected service.
		bleService.resetChannels();
		transaction.replace(R.id.fragment_container, new DeviceSearchFragment(), DeviceSearchFragment.TAG);
		transactionQueue.enqueueTransaction(transaction);
	}

	/** ブロードキャスト受信レシーバ */
	public BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing or different extra value is not Off, so it is handled as Bluetooth on.
			final ErrorCodes.PowerState state = (ErrorCodes.PowerState)intent.getSerializableExtra("BluetoothState");
			// The work is posted to the handler of the receiving thread, so it runs after
			// onReceive returns and checks isFinishing at that time.
			Handler handler = new Handler();
			handler.post(new Runnable() {
				@Override
				public void run() {
					// bleServiceがnullのときは処理しない
					if (!isFinishing() && bleService != null) {
						BleManagerService service = bleService;

						// On power-off the service receives an error event, its scan results and
						// state are reset to idle, and both timers are stopped and cleared.
						if (state == ErrorCodes.PowerState.Off) {
							// "BluetoothOFF" を受信したとき
							Logger.logDebug("Bluetooth OFF");

							ErrorInfo errorInfo = ErrorFactory.createBluetoothOffError();
							service.sendMessageWithData(
									BleManagerService.ServiceEvent.Error.ordinal(), -1, 0, errorInfo);
							// 状態リセット
							service.scannedDevices.clear();
							service.scanState = AppUtils.ConnectionState.Idle;
							// タイマーを停止する
							if (service.deviceSearchTimer != null) {
								service.deviceSearchTimer.shutdownNow();
								service.deviceSearchTimer = null;
							}
							if (service.pairingModeTimer != null) {
								service.pairingModeTimer.shutdownNow();
								service.pairingModeTimer = null;
							}
						} else {
							// "BluetoothON" を受信したとき
							Logger.logDebug("Bluetooth ON");
							// Power-on only forwards an event; scanning state is left for the
							// service to handle.
							service.sendMessageWithData(BleManagerService.ServiceEvent.BluetoothON.ordinal(), -1, 0, null);
						}
					}
				}
			});

		}
	};

	/** エラーHelp用バックスタックリスナ*/
	private FragmentManager.OnBackStackChangedListener errorHelpBackStackListener = new FragmentManager.OnBackStackChangedListener() {
		@Override
		public void onBackStackChanged() {
			FragmentManager fm = getSupportFragmentManager();
			boolean hasBeen = false;
			// The listener sees every back stack change and acts only once no "errorHelp" entry
			// remains, i.e. the error help page was popped.
			for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
				if ("errorHelp".equals(fm.getBackStackEntryAt(i).getName())) {
					hasBeen = true;
					break;
				}
			}
			// スタックにエントリが無ければエラーヘルプが閉じられたものとして処理
			if (!hasBeen && null != bleService) {
				// The first visible BaseFragment is told the error help closed, the service is
				// told to clear its stack, and the listener unregisters itself.
				for (Fragment fragment : fm.getFragments()) {
					if (fragment instanceof BaseFragment
							&& fragment.isAdded()
							&& !fragment.isHidden()
							&& fragment.getView() != null
							&& fragment.getView().getVisibility() == View.VISIBLE) {
						((BaseFragment)fragment).onErrorHelpClosed();
						break;
					}
				}
				// スタックをクリアするコマンドをserviceに送信
				bleService.sendMessage(BleManagerService.ServiceEvent.ClearStack.ordinal(), 0);
				// Removal happens only when bleService is set; without a service the listener
				// stays registered and checks again on the next change.
				fm.removeOnBackStackChangedListener(errorHelpBackStackListener);
			}
		}
	};

	/** ダイレクトHelp用バックスタックリスナ*/
	private FragmentManager.OnBackStackChangedListener directHelpBackStackListener = new FragmentManager.OnBackStackChangedListener() {
		@Override
		public void onBackStackChanged() {
			FragmentManager fm = getSupportFragmentManager();
			boolean hasBeen = false;
			for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
				if ("directHelp".equals(fm.getBackStackEntryAt(i).getName())) {
					hasBeen = true;
					break;
				}
			}
			// スタックにエントリが無ければダイレクトヘルプが閉じられたものとして処理
			if (!hasBeen && null != bleService) {
				// ダイレクトヘルプを閉じたことをserviceに送信
				bleService.sendMessage(BleManagerService.ServiceEvent.DirectHelpClose.ordinal(), 0);
				// Like the error help listener, it unregisters itself only after notifying a
				// connected service.
				fm.removeOnBackStackChangedListener(directHelpBackStackListener);
			}
		}
	};

	private boolean initialized = false;
	private int lastRequestCode = -1;
	private int lastResultCode = -1;
	private int lastVisibleTab = -1;
	private int lastCount = -1;
	private int lastStatus = -1;
	private int lastState = -1;
	private int lastMode = 0;

	/** BLEサービスとの接続 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			Logger.logStart();
			// サービスバインダ格納・サービス格納
			BleManagerService.LocalBinder localBinder = (BleManagerService.LocalBinder)binder;
			// Both references are set before navigation because navigateInitialScreen dereferences
			// bleService directly.
			serviceBinder = localBinder.getBinder();
			bleService = localBinder.getService();
			// With "never ask again" persisted for location, no screen is built here;
			// checkLocationPermission shows the settings dialog on resume instead.
			if (!isNeverAskAgain(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION)) {
				navigateInitialScreen();
			}
			Logger.logEnd();

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Logger.logStart();
			// サービスバインダ解除・サービス解除
			bleService = null;
			serviceBinder = null;
			Logger.logEnd();
		}
	};

    /**
     * プライバシーポリシー画面に渡すダイアログ表示フラグを解除する
     */
 	public static void resetPrivacyDialogFlag() {
		// Clears the flag passed by showPrivacyPolicy to later privacy policy screens.
		isShowDialog = false;
	}

 	private static boolean isShowDialog = false;

	/**
	 * アプリがフォアグラウンドに復帰した時に呼ばれる.
	 * <pre>
	 * 保留中のトランザクションを実行し、リテンション基準日を記録する
	 * </pre>
	 */
	@OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
	protected void onApplicationResume() {
		// Runs when the process lifecycle reaches ON_RESUME. Whichever of this and onResume runs
		// first clears hasPendingTransaction, so the stashed transaction is enqueued only once.
		if (hasPendingTransaction) {
			hasPendingTransaction = false;
			isPaused = false;
			transactionQueue.enqueueTransaction(pendingTransaction);
		}
		// 最初に利用した日付を取得
		String firstStartDate = AppPreferences.getFirstAppForeground(getApplicationContext());
		// An empty stored value means no first-foreground date has been recorded yet.
		if (firstStartDate.equals("")) {
			// 未記録の場合は今日の日付を保存する
			Context context = getApplicationContext();
			if (context != null) {
				SharedPreferences.Editor editor = context.getSharedPreferences("retention_event", Context.MODE_PRIVATE).edit();
				// Formatting then parsing with a date-only pattern truncates to local midnight.
				// Example: 15:42 becomes 00:00 of the same day.
				SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
				Date nowDate = new Date(System.currentTimeMillis());
				Date initialStartDate = null;
				try {
					String nowDateString = format.format(nowDate);
					initialStartDate = format.parse(nowDateString);
				} catch (ParseException e) {
					e.printStackTrace();
					// 基準日を保存してから表示イベントを送信
					AppPreferences.saveLastStartDate(getApplicationContext());
					EventLogger.logAppForeground(getApplicationContext(),RootActivity.this);
					return;
				}
				// The value is written with String.valueOf, i.e. Date.toString text, not the
				// yyyyMMdd pattern used for parsing.
				editor.putString("KEY_FIRST_APP_FOREGROUND", String.valueOf(initialStartDate));
				editor.apply();
			}
			// 基準日を保存してから表示イベントを送信
			AppPreferences.saveLastStartDate(getApplicationContext());
			EventLogger.logAppForeground(getApplicationContext(),RootActivity.this);
		} else {
			// 基準日が過ぎている場合のみ基準日を更新する
			if (AppUtils.isRetentionDue(getApplicationContext())) {
				// Later launches move the last start date only when AppUtils reports the retention
				// date as due; otherwise it stays.
				AppPreferences.saveLastStartDate(getApplicationContext());
			}
		}
	}
}
