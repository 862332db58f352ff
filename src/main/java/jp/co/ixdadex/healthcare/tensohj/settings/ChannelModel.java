/*
 * Runs one device channel as a state machine: the current ChannelStatus records which command is
 * waiting for a reply, and receiveResponse reads each reply according to that status. Commands go
 * out through CommandTask.sendCommand, either at once from enterState or, while another command is
 * running, after being queued in three parallel lists that receiveResponse drains one entry per
 * reply. Results are reported through ChannelListener.onError with a
 * BleManagerService.ServiceEvent ordinal, and after a reply the channel runs the next queued
 * command, enters Polling on a DeviceController timeout, or switches to Background. The expected
 * call order is enterState (sets taskRunning), then receiveResponse (clears it), and the lock
 * serialises enterState against the status-reply and polling steps.
 */
package jp.co.ixdadex.healthcare.tensohj.settings;

import android.content.Context;
import android.os.Handler;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.co.ixdadex.healthcare.oc.device.accesslib.AccessLibException;
import jp.co.ixdadex.healthcare.oc.device.accesslib.PeripheralCommander;
import jp.co.ixdadex.healthcare.tensohj.TensApplication;
import jp.co.ixdadex.healthcare.tensohj.analytics.EventLogger;
import jp.co.ixdadex.healthcare.tensohj.analytics.TreatmentHistoryStore;
import jp.co.ixdadex.healthcare.tensohj.dialog.AppUtils;
import jp.co.ixdadex.healthcare.tensohj.dialog.AppUtils.ConnectionState;
import jp.co.ixdadex.healthcare.tensohj.dialog.AppUtils.DeviceCommand;
import jp.co.ixdadex.healthcare.tensohj.dialog.AppUtils.Step;
import jp.co.ixdadex.healthcare.tensohj.dialog.ErrorFactory;
import jp.co.ixdadex.healthcare.tensohj.dialog.ErrorInfo;
import jp.co.ixdadex.healthcare.tensohj.dialog.Logger;
import jp.co.ixdadex.healthcare.tensohj.service.BleManagerService;
import jp.co.ixdadex.healthcare.tensohj.service.BleManagerService.CommandResult;
import jp.co.ixdadex.healthcare.tensohj.settings.DeviceController.OperationState;
import jp.co.ixdadex.healthcare.tensohj.settings.IntensityState.IntensityMode;
import jp.co.ixdadex.healthcare.tensohj.settings.records.CourseModeHistory;
import jp.co.ixdadex.healthcare.tensohj.settings.records.TreatmentHistoryData;

/**
 * Acts as the DeviceController's listener (wired in the constructor), so controller timers call
 * back into onTimeout, isOperating and onRemainTimeCorrected.
 */
public final class ChannelModel implements DeviceController.DeviceListener {
	/**
	 * The current phase of the channel; receiveResponse picks its handling branch from it, and
	 * isProcessing never treats Idle, Polling or ReConnecting as busy.
	 */
	public enum ChannelStatus {
		Idle,
		FlashingLED,
		Disconnected,
		ReConnecting,
		Polling,
		GettingDeviceStatus,
		StartingTreatment,
		StoppingTreatment,
		PausingTreatment,
		RestartingTreatment,
		SettingTensDeviceTreatmentStatus,
		GettingDeviceLogData,
		Swapping,
		Background
	};
	
	/**
	 * One request to the device; callers pass the time of the last reply and a timeout of 2000 ms
	 * when the previous reply was to DeviceLedFlash, otherwise 300 ms, and ignore the boolean
	 * result.
	 */
	public interface CommandTask {
		boolean sendCommand(PeripheralCommander peripheralCommunicator, ChannelModel chModel, long lastResponseTime,long timeoutInterval);
	}
	
	/**
	 * onError carries every service event, not only errors: the first argument is a ServiceEvent
	 * ordinal and errCode is 0 except for SetLocalNotification, where it carries the countdown
	 * seconds.
	 */
	public interface ChannelListener {
		Context getContext();
		void onLedFlashDone(int channelNo);
		void onLedFlashAborted(int channelNo);
		void onError(int serviceEvent, int channelNo, int errCode, ErrorInfo errInfo);
		void onPollingStarted(int channelNo);
		boolean isForegroundRecovering(int channelNo);
		boolean hasPendingNotification(int channelNo);
		void onStatusDeferred(int channelNo);
		void onRecoveryStarted(int channelNo);
	}
	
	/**
	 * Used only by requestReconnect, which passes channelNo as the errCode argument and ignores
	 * the returned CommandResult.
	 */
	public interface StatusCallback {
		CommandResult requestAutoReconnect(ConnectionState state,int errCode);
	}

	private ChannelStatus channelStatus = ChannelStatus.Idle;
	public  int deviceType;
	public  int channelNo;
	public  IntensityState intensity;
	public  DeviceController controller;
	/**
	 * True from the moment a command is sent until its reply arrives; while it is true,
	 * isProcessing refuses every status except Idle, Polling and ReConnecting.
	 */
	public  boolean taskRunning = false;

	private Handler handler;
	/**
	 * pendingCodes, pendingTasks and pendingStatuses are parallel: index i in each describes the
	 * same queued request, so every add, remove and clear touches all three.
	 */
	private ArrayList<DeviceCommand> pendingCodes = new ArrayList<DeviceCommand>();
	private ArrayList<CommandTask> pendingTasks = new ArrayList<CommandTask>();
	private ArrayList<ChannelStatus> pendingStatuses = new ArrayList<ChannelStatus>();
	
	public  PeripheralCommander peripheralCommunicator;
	/**
	 * When still true at the end of receiveResponse, the channel switches to Background instead of
	 * draining the queue; receiveResponse clears it whenever the root activity is resumed.
	 */
	public  boolean backgroundPending = false;
	/**
	 * Milliseconds of the last reply, -1 until the first one; handed to every CommandTask.
	 */
	public  long lastResponseTime = -1;
	public  boolean needsRefresh;
	/**
	 * Set after a successful start, stop, pause, restart or status-set reply so the next Polling
	 * entry waits 300 ms instead of 2000 ms; changeState clears it when used.
	 */
	private boolean fastPolling = false;
	/**
	 * Command code of the last reply; only used to choose the 2000 ms or 300 ms interval passed to
	 * the next sendCommand.
	 */
	private DeviceCommand currentCode = DeviceCommand.Unknown;
	/**
	 * Single-thread scheduler holding the 2-second LED timeout; null when no timeout is scheduled.
	 */
	ScheduledExecutorService ledTimer = null;
	public boolean ledBlinking = false;
	private boolean ledFlashEnabled = false;
	ChannelListener listener = null;
	public boolean polling = false;
	/**
	 * When true, a reply received in GettingDeviceStatus is not parsed; the listener is told
	 * through onStatusDeferred instead.
	 */
	public boolean statusDeferred = false;
	public int retries = 0;
	public boolean recovering = false;
	/**
	 * Once true, the tail of receiveResponse stops sending queued commands and stops entering
	 * Polling; this class only ever sets it to true.
	 */
	public boolean localNotificationCancelled = false;
	/**
	 * Set by enterState when a treatment command is queued behind a running one; a status reply
	 * arriving while it is set is discarded under the lock.
	 */
	private boolean commandBlocked = false;
	/**
	 * Tells the end of receiveResponse what to do when the queue is empty: true resumes polling,
	 * false raises SingleTaskKeyEnabled.
	 */
	private boolean responseHandled = false;
	
	private final Object lock = new Object();
	
	public ChannelModel(Handler handler, PeripheralCommander peripheral, int deviceType, int channelNo,
			ChannelListener l) {

		// The controller must call back into this object, so its listener is set before anything
		// else can start its timers.
		controller = new DeviceController();
		controller.listener = this;
		intensity = new IntensityState();
		
		this.handler = handler;
		
		setPeripheral(peripheral);
		this.deviceType = deviceType;
		this.channelNo = channelNo;
		listener = l;
		
		// Defaults to Disconnected so that a null peripheral also leaves the channel disconnected;
		// a connected peripheral starts at Idle.
		channelStatus = ChannelModel.ChannelStatus.Disconnected;
		if (peripheral != null) {
			channelStatus = peripheral.isConnected() ? ChannelModel.ChannelStatus.Idle : ChannelModel.ChannelStatus.Disconnected;
		}
	}
	
	/**
	 * Replaces only the commander and clears needsRefresh; channelStatus and the queue are left as
	 * they are.
	 */
	public final void setPeripheral(PeripheralCommander peripheral) {
		peripheralCommunicator = peripheral;
		needsRefresh = false;
	}
	
	public final void setLedFlashEnabled(boolean enabled) { 
		// Turning flashing off drops every queued DeviceLedFlash request, so a flash cannot start
		// later from the queue.
		ledFlashEnabled = enabled;
		if(enabled == false) {
			removePendingCode(DeviceCommand.DeviceLedFlash);
		}
	}
	
	/**
	 * Walks the queue from the back so a removal never shifts an index still to be checked; for
	 * example [A, Led, B, Led] removes index 3, keeps B, removes index 1 and leaves [A, B].
	 */
	private void removePendingCode(DeviceCommand code) {
		int count = pendingCodes.size();
		while(count > 0) {
			if(pendingCodes.get(count-1) == code) {
				pendingCodes.remove(count-1);
				pendingTasks.remove(count-1);
				pendingStatuses.remove(count-1);
			}
			count--;
		}
	}
	
	private void setChannelStatus(ChannelStatus status) {
		// Any status other than Polling cancels the polling timeout, so a poll cannot fire while a
		// command is in progress; changeState starts a fresh timeout after setting Polling.
		if(status != ChannelStatus.Polling) {
			controller.cancelTimeout();
		}
		channelStatus = status;
		Logger.logDebug("channelNo:"+channelNo+" ChannelModel.setChannelStatus channelStatus:" + channelStatus);
	}
	
	/**
	 * Runs on the ledTimer thread, not the handler, 2 seconds after a successful flash: if
	 * ledBlinking has been cleared by then the flash counts as done, otherwise as aborted. It
	 * shuts down its own executor and nulls the field so a new flash can schedule again.
	 */
	private Runnable ledTimeoutTask = new Runnable() {
		@Override
		public void run() {
			Logger.logStart();
			
			if(ledTimer != null) {
				ledTimer.shutdown();
			}
			ledTimer = null;
			if(ledBlinking == false) {
				if(null != listener) {
					listener.onLedFlashDone(channelNo);
				}
			} else {
				if(null != listener) {
					listener.onLedFlashAborted(channelNo);
				}
			}
			
			Logger.logEnd();
		};
	};
	
	/**
	 * shutdownNow discards the scheduled task before it starts, so neither onLedFlashDone nor
	 * onLedFlashAborted fires after this call.
	 */
	public final void stopLedTimer() {
		Logger.logStart();
		
		if(null == ledTimer) {
			Logger.logEnd("Error mLEDTimer null");
		} else {
			ledTimer.shutdownNow();
			ledTimer = null;
			Logger.logEnd();
		}
	}

	/**
	 * Entry point for every command reply: a non-null ex means the transfer failed, otherwise
	 * resultCode and payload are checked. The status that was set when the command was sent
	 * selects the branch. Afterwards the method runs the next queued command, enters Polling, or
	 * moves to Background.
	 */
	public final void receiveResponse(DeviceCommand code, byte resultCode, byte[] payload, AccessLibException ex) {
		Logger.logStart("channelNo:"+channelNo);

		lastResponseTime = System.currentTimeMillis();
		currentCode = code;
		// Cleared before the branches so that the changeState calls made at the end are not
		// refused as busy.
		taskRunning = false;
		int errorCode = 0;
		// The listener's context is expected to be the TensApplication, or null when there is no
		// listener.
		TensApplication tensApplication = (TensApplication)getContext();
		if(tensApplication != null && tensApplication.activityTracker.rootActivityResumed == true) {
			if(backgroundPending == true) {
				backgroundPending = false;
			}
		}
		
		switch(channelStatus) {
		// A status reply received while in Background; wasRecovering captures the recovering flag
		// before the branches below may clear it, so the foreground-recovery notice is still sent.
		case Background: {
			// 前面復帰中かどうかで通知内容を切り替える
			boolean wasRecovering = true;
			if(recovering == false) {
				Logger.logEnd("GetTensDeviceStatus invalid channelStatus");
				wasRecovering = false;
			}
			if(ex == null) {
				Logger.logDebug("GetTensDeviceStatus: ex=null");
				errorCode = controller.handleStatusResponse(resultCode, payload);
				// Step.STEP_1 is the success value here and in every other branch, while STEP_2
				// (non-zero result) and STEP_3 (wrong payload length) are failures passed to
				// handleErrorCode.
				if(Step.STEP_1 == errorCode) {
					// A pending local notification takes priority: it is cancelled, and in that
					// case recovering stays set.
					if (listener.hasPendingNotification(channelNo)) {
						localNotificationCancelled = true;
						handleErrorCodeNotify(BleManagerService.ServiceEvent.CancelLocalNotification.ordinal(), channelNo, null);
					} else if(recovering == true) {
						recovering = false;
						polling = true;
					}
					if(wasRecovering == false) {
						if(controller.isDeviceActive()) {
							handleErrorCodeNotify(BleManagerService.ServiceEvent.ChangeDeviceStatus.ordinal(), channelNo, null);
						} else {
							Logger.logDebug("Notify device status get complete channelNo:"+channelNo);
							handleErrorCodeNotify(BleManagerService.ServiceEvent.GetDeviceStatus.ordinal(), channelNo, null);
						}
					} else {
						Logger.logDebug("Notify device status in recovering foreground channelNo:"+channelNo);
						handleErrorCodeNotify(BleManagerService.ServiceEvent.GetStatusForeground.ordinal(), channelNo, null);
					}
				} else {
					Logger.logError("recoveringGetTensDeviceStatus resultCode="+resultCode);
					handleErrorCode(code, channelNo, resultCode, errorCode);
					if(wasRecovering) {
						handleErrorCodeNotify(BleManagerService.ServiceEvent.GetStatusForeground.ordinal(), channelNo, null);
					}
				}
			} else {
				Logger.logDebug("GetTensDeviceStatus error ex:"+ex);
				if(wasRecovering) {
					handleErrorCodeNotify(BleManagerService.ServiceEvent.GetStatusForeground.ordinal(), channelNo, null);
				}
				handleError(code, channelNo, ex);
			}
			break;
		}
			
		case GettingDeviceStatus:
			// A deferred status reply is dropped without parsing, but the recovery clean-up after
			// this if/else still runs.
			if (this.statusDeferred) {
				listener.onStatusDeferred(channelNo);
			}
			else {
			if(ex == null) {
				// Held so that enterState cannot change commandBlocked or the queue while this
				// reply is being applied.
				synchronized (lock) {
					// This break leaves the whole switch, so it also skips the responseHandled
					// reset and recovery finishing below and goes straight to the queue handling.
					if (commandBlocked) break;
					errorCode = controller.handleStatusResponse(resultCode, payload);
					if(Step.STEP_1 == errorCode) {
						Logger.logDebug("GettingDeviceStatus success");
						if (listener.hasPendingNotification(channelNo)) {
							// キャンセルする必要があるときだけキャンセル
							localNotificationCancelled = true;
							handleErrorCodeNotify(BleManagerService.ServiceEvent.CancelLocalNotification.ordinal(), channelNo, null);
						}
						if(controller.isDeviceActive()) {
							handleErrorCodeNotify(BleManagerService.ServiceEvent.ChangeDeviceStatus.ordinal(), channelNo, null);
						} else {
							Logger.logDebug("Notify device status get complete channelNo:"+channelNo);
							handleErrorCodeNotify(BleManagerService.ServiceEvent.GetDeviceStatus.ordinal(), channelNo, null);
						}
					} else {
						Logger.logError("GettingDeviceStatus error resultCode="+resultCode);
						handleErrorCode(code, channelNo, resultCode, errorCode);
					}
				}
			} else {
				// Background時にエラーを通知しない
				if (!backgroundPending) {
					handleError(code, channelNo, ex);
				}
				Logger.logError("GettingDeviceStatus error ex:"+ex);
			}
			}
			
			// Reset so that, with an empty queue, the end of this method raises
			// SingleTaskKeyEnabled rather than marking polling.
			responseHandled = false;
			// A non-Normal mode, such as WaitingStatus set by a restart reply during background
			// processing, is closed here by the first status reply and reported as
			// GetStatusForeground.
			if(intensity.recoveryMode != IntensityMode.Normal) {
				intensity.recoveryMode = IntensityMode.Normal;
				handleErrorCodeNotify(BleManagerService.ServiceEvent.GetStatusForeground.ordinal(), channelNo, null);
			} else if(recovering) {
				recovering = false;
				// 再調整で上書きされた予約中GetStatus Foregroundがあるならキャンセル
				if(backgroundPending && pendingStatuses.size() > 0
					&& pendingStatuses.get(0).equals(ChannelStatus.Background)
					&& pendingCodes.get(0).equals(DeviceCommand.GetDeviceStatus)) {
					Logger.logDebug("GetDeviceStatus Foreground pending cancel");
					pendingStatuses.remove(0);
					pendingCodes.remove(0);
					pendingTasks.remove(0);
					backgroundPending = false;
				}
				Logger.logDebug("GetDeviceStatus RecoveringForeground end");
				handleErrorCodeNotify(BleManagerService.ServiceEvent.GetStatusForeground.ordinal(), channelNo, null);
			}
			break;
			
		case FlashingLED:
			if(ex == null) {
				// Success requires result 0 and a payload exactly controller.maxIntensityLevel
				// bytes long; the other command branches use the same three-way test against a
				// different controller field.
				if(resultCode == 0 && payload.length == controller.maxIntensityLevel) {
					Logger.logDebug("setResponseSetLedFlash payload:" + Arrays.toString(payload));
					errorCode = Step.STEP_1;
				} else if(resultCode != 0) {
					Logger.logError("setResponseSetLedFlash resultCode:" + resultCode);
					errorCode = Step.STEP_2;
				} else {
					Logger.logError("setResponseSetLedFlash payload length:" + payload.length);
					errorCode = Step.STEP_3;
				}
				if(Step.STEP_1 == errorCode) {
					Logger.logDebug("FlashingLED success");
					// While the device still blinks with flashing enabled, the 2-second LED
					// timeout is armed; otherwise tab changes are re-enabled only after 2 seconds
					// through the handler.
					if(this.ledBlinking == true && ledFlashEnabled == true) {
						Logger.logStart();
						
						// An already scheduled timeout is left running and no second one is
						// created.
						if(ledTimer != null) {
							Logger.logEnd("Error mLEDTimer not null");
						} else {
							//ledtimer作成
							ledTimer = Executors.newSingleThreadScheduledExecutor();
							ledTimer.schedule(ledTimeoutTask, 2000, TimeUnit.MILLISECONDS);
							Logger.logEnd();
						}
					} else {
						// 繰り返しをタップ時2秒待たせないと、反応してしまう
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								handleErrorCodeNotify(BleManagerService.ServiceEvent.TabChangeEnabled.ordinal(), channelNo, null);
							}
						}, 2000);
					}
				} else {
					Logger.logError("FlashingLED error resultCode="+resultCode);
					handleErrorCode(code, channelNo, resultCode, errorCode);
					handleErrorCodeNotify(BleManagerService.ServiceEvent.TabChangeEnabled.ordinal(), channelNo, null);
				}
			} else {
				Logger.logError("FlashingLED error ex:"+ex);
				handleError(code, channelNo, ex);
				handleErrorCodeNotify(BleManagerService.ServiceEvent.TabChangeEnabled.ordinal(), channelNo, null);
			}
			break;
			
		case StartingTreatment:
			if(ex == null) {
				Logger.logDebug("StartingTreatment success");
				int duration = intensity.minutes;
				if(resultCode == 0 && payload.length == controller.defaultMode) {
					Logger.logDebug("setResponseSetDeviceStart payload:" + Arrays.toString(payload));
					// The countdown is held in seconds, so a course of 15 minutes gives 900.
					controller.countDownTime = (int) TimeUnit.MINUTES.toSeconds(duration);
					Logger.logDebug("setResponseSetDeviceStart set countdownTime :" + controller.countDownTime);
					controller.startCountdown();
					errorCode = Step.STEP_1;
				} else if(resultCode != 0) {
					Logger.logError("setResponseSetDeviceStart resultCode:" + resultCode);
					errorCode = Step.STEP_2;
				} else {
					Logger.logError("setResponseSetDeviceStart payload length:" + payload.length);
					errorCode = Step.STEP_3;
				}
				if(Step.STEP_1 == errorCode) {
					// 治療開始分を保存
					TreatmentHistoryStore.getInstance().saveTreatment(getContext(), DevicePreferences.getVerificationIdentifier(getContext(), deviceType),
							intensity.bodyPart, (intensity.course.code & 0x000000ff), intensity.minutes);
					// The countdown seconds go in the errCode argument so the listener can
					// schedule the local notification.
					notifyListenerWithCode(BleManagerService.ServiceEvent.SetLocalNotification.ordinal(), channelNo, controller.countDownTime, null);
					
					responseHandled = true;
					// Marks the next Polling entry to use the short 300 ms interval.
					fastPolling = true;
				} else {
					Logger.logError("SetTensDeviceStart error resultCode="+resultCode);
					handleErrorCode(code, channelNo, resultCode, errorCode);
				}
			} else {
				Logger.logError("SetTensDeviceStart error ex:"+ex);
				handleError(code, channelNo, ex);
			}
			break;
		case StoppingTreatment:
			if(ex == null) {
				if(resultCode == 0 && payload.length == controller.defaultArea) {
					Logger.logDebug("setResponseSetDeviceStop payload:" + Arrays.toString(payload));
					controller.stopCountdown();
					errorCode = Step.STEP_1;
				} else if(resultCode != 0) {
					Logger.logError("setResponseSetDeviceStop resultCode:" + resultCode);
					errorCode = Step.STEP_2;
				} else {
					Logger.logError("setResponseSetDeviceStop payload length:" + payload.length);
					errorCode = Step.STEP_3;
				}
				if(Step.STEP_1 == errorCode) {
					responseHandled = true;
					fastPolling = true;
				} else {
					Logger.logError("SetTensDeviceStop error resultCode="+resultCode);
					handleErrorCode(code, channelNo, resultCode, errorCode);
				}
			} else {
				Logger.logError("SetTensDeviceStop error ex:"+ex);
				handleError(code, channelNo, ex);
			}
			break;
			
		case PausingTreatment:
			if(ex == null) {
				Logger.logDebug("PausingTreatment success");
				// Pausing stops the countdown and then cancels the pending local notification,
				// since the treatment will not end on schedule.
				if(resultCode == 0 && payload.length == controller.defaultPowerState) {
					Logger.logDebug("setResponseSetDevicePause payload:" + Arrays.toString(payload));
					controller.stopCountdown();
					errorCode = Step.STEP_1;
				} else if(resultCode != 0) {
					Logger.logError("setResponseSetDevicePause resultCode:" + resultCode);
					errorCode = Step.STEP_2;
				} else {
					Logger.logError("setResponseSetDevicePause payload length:" + payload.length);
					errorCode = Step.STEP_3;
				}
				if(Step.STEP_1 == errorCode) {
					handleErrorCodeNotify(BleManagerService.ServiceEvent.CancelLocalNotification.ordinal(), channelNo, null);
					responseHandled = true;
					fastPolling = true;
				} else {
					Logger.logError("SetTensDevicePause error resultCode="+resultCode);
					handleErrorCode(code, channelNo, resultCode, errorCode);
				}
			} else {
				Logger.logError("SetTensDevicePause error ex:"+ex);
				handleError(code, channelNo, ex);
			}
			break;
			
		case RestartingTreatment:
			if(ex == null) {
				// On a successful restart the countdown resumes, and the intensity-recovery
				// decision below runs unless the device is in a MicroCurrent state.
				if(resultCode == 0 && payload.length == controller.defaultSwitch) {
					Logger.logDebug("setResponseSetDeviceRestart payload:" + Arrays.toString(payload));
					controller.startCountdown();
					errorCode = Step.STEP_1;
				} else if(resultCode != 0) {
					Logger.logError("setResponseSetDeviceRestart resultCode:" + resultCode);
					errorCode = Step.STEP_2;
				} else {
					Logger.logError("setResponseSetDeviceRestart payload length:" + payload.length);
					errorCode = Step.STEP_3;
				}
				if(Step.STEP_1 == errorCode) {
					if(intensity.recoveryMode == IntensityMode.Normal) {
						Logger.logDebug("SetTensDeviceTreatmentStatus:success");
						notifyListenerWithCode(BleManagerService.ServiceEvent.SetLocalNotification.ordinal(), channelNo, controller.countDownTime, null);
					}
					
					Logger.logStart();
					OperationState runningStatus = controller.status.operationState;
					if(	!(	runningStatus == OperationState.MicroCurrentRunning ||
							runningStatus == OperationState.MicroCurrentPaused		)) {
						
						// This reduces to "Suppressed, or intensity already at or below
						// restartIntensity": for example intensity 5 with restart 8 finishes
						// recovery, while 10 with restart 8 enters Recovering.
						if(	intensity.recoveryMode == IntensityMode.Suppressed ||
							(intensity.recoveryMode != IntensityMode.Suppressed &&
							 intensity.intensity <= intensity.restartIntensity)) {
							finishRecovery(false);
							
							// When the app is not in the background, or is recovering, completion
							// is reported now; otherwise WaitingStatus defers it to the next
							// GettingDeviceStatus reply.
							if(recovering == true || !isBackgroundProcessing()) {
								handleErrorCodeNotify(BleManagerService.ServiceEvent.RecoveryIntensityFinished.ordinal(), channelNo, null);
								Logger.logEnd("treatmentIntensityRecovering Complete!");
							} else {
								// GetStatusが来るまで待つ。
								intensity.recoveryMode = IntensityMode.WaitingStatus;
								Logger.logEnd("treatmentIntensityRecovering wait for getStatus!");
							}
						} else {
							intensity.recoveryMode = IntensityMode.Recovering;
							if(null != listener) {
								listener.onRecoveryStarted(channelNo);
							}
							Logger.logEnd("treatmentIntensityRecovering Go!");
							handleErrorCodeNotify(BleManagerService.ServiceEvent.RecoveryIntensityContinue.ordinal(), channelNo, null);
							// Returning here skips the queue and polling step, so the listener
							// drives the next intensity step after RecoveryIntensityContinue.
							return;
						}
					}
					
					responseHandled = true;
					fastPolling = true;
				} else {
					// A failed restart during Recovering ends it with the auto-reconnect flag,
					// which lowers the restart intensity by one level.
					if (intensity.recoveryMode == IntensityMode.Recovering) {
						finishRecovery(true);
					}
					Logger.logError("SetTensDeviceRestart error resultCode="+resultCode);
					handleErrorCode(code, channelNo, resultCode, errorCode);
				}
			} else {
				Logger.logError("SetTensDeviceRestart error ex:"+ex);
				if (intensity.recoveryMode == IntensityMode.Recovering) {
					finishRecovery(true);
				}
				handleError(code, channelNo, ex);
			}
			break;
			
		case SettingTensDeviceTreatmentStatus:
			if(ex == null) {
				Logger.logDebug("SettingTensDeviceTreatmentStatus success");
				if(resultCode == 0 && payload.length == controller.defaultOperation) {
					Logger.logDebug("setResponseSetDeviceStatus payload:" + Arrays.toString(payload));
					errorCode = Step.STEP_1;
				} else if(resultCode != 0) {
					Logger.logError("setResponseSetDeviceStatus resultCode:" + resultCode);
					errorCode = Step.STEP_2;
				} else {
					Logger.logError("setResponseSetDeviceStatus payload length:" + payload.length);
					errorCode = Step.STEP_3;
				}
				if(Step.STEP_1 == errorCode) {
					// Only a status change requested with statusUpdatePending adds a course-mode
					// history entry, stamped with the current time, to this device's record.
					if(intensity.statusUpdatePending) {
						// 治療モード変更履歴を保存する
						TreatmentHistoryStore store = TreatmentHistoryStore.getInstance();
						Context context = getContext();
						int verificationId = DevicePreferences.getVerificationIdentifier(getContext(), deviceType);
						int treatmentMode = (intensity.course.code & 0xff);
						Logger.logStart();
						if(store.writeProtect) {
							Logger.logEnd("writeProtect");
						} else if(context == null) {
							Logger.logEnd("no context");
						} else {
							// The Realm is closed on both the not-found and the updated paths; the
							// list append happens inside one transaction.
							Realm realm = store.openRealm(context, true);
							if(realm != null) {
								TreatmentHistoryData data = realm.where(TreatmentHistoryData.class)
										.equalTo("verificationIdentifier", Integer.valueOf(verificationId)).findFirst();
								if(data == null) {
									Logger.logEnd("no match data verification id:"+verificationId);
									realm.close();
								} else {
									long currentTimeMillis = System.currentTimeMillis();
									realm.beginTransaction();
									RealmList<CourseModeHistory> histories = data.getCourseModeHistories();
									CourseModeHistory history = new CourseModeHistory();
									history.setCourseMode(treatmentMode);
									history.setCourseModeStartDate(currentTimeMillis);
									histories.add(history);
									realm.commitTransaction();
									Logger.logDebug("updateTreatmentModeChangeData: "+data);
									realm.close();
									Logger.logEnd();
								}
							}
						}
						responseHandled = true;
					}
					
					fastPolling = true; 
				} else {
					Logger.logError("SetTensDeviceTreatmentStatus error resultCode="+resultCode);
					handleErrorCode(code, channelNo, resultCode, errorCode);
					// -73 is the signed-byte form of 0xB7; for a status change without
					// statusUpdatePending it is treated as handled so polling can pick up the
					// result.
					if(intensity.statusUpdatePending == false && resultCode == -73) {
						// 0xB7は再調整に入っていて処理できないのでポーリングを待つ
						Logger.logError("intensity changing. wait polling");
						responseHandled = true;
					}
				}
			} else {
				Logger.logError("SetTensDeviceTreatmentStatus error ex:"+ex);
				handleError(code, channelNo, ex);
			}
			
			// Cleared on every outcome, including transfer failures, so a later status-set does
			// not write history by mistake.
			intensity.statusUpdatePending = false;
			break;
			
		case GettingDeviceLogData:
			if(ex == null) {
				Logger.logDebug("GettingDeviceLogData success");
				// Success requires result 0 and a payload of controller.defaultDuration bytes,
				// decoded into controller.defaultState in the layout described below.
				if(resultCode == 0 && payload.length == controller.defaultDuration) {
					Logger.logDebug("setResponseGetDeviceLogData payload:" + Arrays.toString(payload));
					// Payload layout: 0 state, 1 mode, 2 body part, 3 start intensity, 4 max
					// intensity, 5 set minutes, 6-7 verification id (as in the status response),
					// 8-10 remaining minutes, 11 error, 12 intensity, 13 end reason.
					controller.defaultState.operationState = OperationState.fromCode(payload[0]);
					controller.defaultState.treatmentType = DeviceController.TreatmentType.fromCode(payload[1]);
					controller.defaultState.bodyPart = payload[2];
					controller.defaultState.startIntensity = payload[3];
					controller.defaultState.maxIntensity = payload[4];
					controller.defaultState.setMinutes = payload[5];
					controller.defaultState.verificationId = AppUtils.bytesToShort(payload[6], payload[7]);
					controller.defaultState.remainingMinutes = (short) AppUtils.bytesToMinutes(payload[8], payload[9], payload[10]);
					controller.defaultState.deviceError = DeviceController.DeviceError.fromCode(payload[11]);
					controller.defaultState.intensityValue = payload[12];
					controller.defaultState.endReason = DeviceController.EndReason.fromCode(payload[13]);
					errorCode = Step.STEP_1;
				} else if(resultCode != 0) {
					Logger.logError("setResponseGetDeviceLogData resultCode:" + resultCode);
					errorCode = Step.STEP_2;
				} else {
					Logger.logError("setResponseGetDeviceLogData payload length:" + payload.length);
					errorCode = Step.STEP_3;
				}
				// Recovery ends on any reply without a transfer error, even a failed one, and
				// polling is re-enabled.
				if(recovering == true) {
					recovering = false;
					polling = true;
				}
				if(Step.STEP_1 == errorCode) {
					TreatmentHistoryStore store = TreatmentHistoryStore.getInstance();
					Context context = getContext();
					// Masking turns the signed short into 0–65535 to match the stored int id; a
					// short of -1 becomes 65535.
					int verificationId = controller.defaultState.verificationId & 0xFFFF;
					byte logIntensity = controller.defaultState.intensityValue;
					int remainingMinutes = controller.defaultState.remainingMinutes;
					DeviceController.EndReason endReason = controller.defaultState.endReason;
					OperationState operationState = controller.defaultState.operationState;
					int logChannelNo = channelNo;
					Logger.logStart();
					if(store.writeProtect) {
						Logger.logEnd("writeProtect");
					} else if(context == null) {
						Logger.logEnd("no context");
					} else {
						Realm realm = store.openRealm(context, true);
						if(realm != null) {
							TreatmentHistoryData data = realm.where(TreatmentHistoryData.class)
									.equalTo("verificationIdentifier", Integer.valueOf(verificationId)).findFirst();
							if(data == null) {
								Logger.logEnd("no match data verification id:"+verificationId);
								realm.close();
							} else {
								realm.beginTransaction();
								data.setIntensity(logIntensity);
								data.setFinishedReason(endReason.code);
								data.setRemainingMinutes(remainingMinutes);
								data.setDeviceStatus(operationState.code);
								realm.commitTransaction();
								Logger.logDebug("updateTreatmentFinishedData: "+data);
								realm.close();
								// Analytics are sent only after the record update is committed,
								// with a region-specific event for Japan or China.
								EventLogger.sendTherapySummary(context, logChannelNo);
								if(RegionSettings.getInstance().area.code.equals(RegionSettings.Area.Japan.code)) {
									EventLogger.logTherapyJp(context);
								} else if(RegionSettings.getInstance().area.code.equals(RegionSettings.Area.China.code)) {
									EventLogger.logTherapyCn(context);
								}
								Logger.logEnd();
							}
						}
					}
				} else {
					Logger.logError("GetDeviceLogData error resultCode="+resultCode);
					handleErrorCode(code, channelNo, resultCode, errorCode);
				}
			} else {
				Logger.logError("GetDeviceLogData error ex:"+ex);
				handleError(code, channelNo, ex);
			}
			break;

		// A reply while reconnecting is unexpected; only a transfer error is acted on, which
		// clears the queue and stops polling.
		case ReConnecting:
			Logger.logError("receiveResponse Error:"+channelStatus);
			if(ex != null) {
				handleError(code, channelNo, ex);
			} else {
				Logger.logError("Exception is null, do nothing");
			}
			break;
			
		default:
			Logger.logError("receiveResponse Invalid status channelStatus:"+channelStatus);
			break;
		}
		
		if(backgroundPending == false) {
			// Queued commands run, and polling restarts, only while the peripheral is connected
			// and no local-notification cancel has been triggered.
			if(null != peripheralCommunicator && peripheralCommunicator.isConnected() && localNotificationCancelled == false) {
				// 予約中の命令があるなら前から順番に実行していく
				if(pendingCodes.size() > 0) {
					Logger.logDebug("receiveResponse process pending task"+" pendingCode:"+pendingCodes.get(0)+" size="+pendingTasks.size());
					
					// 通信中状態へ
					setChannelStatus(pendingStatuses.get(0));
					// 命令実行
					taskRunning = true;
					pendingTasks.get(0).sendCommand(peripheralCommunicator,this,lastResponseTime,currentCode == DeviceCommand.DeviceLedFlash ? 2000 : 300);
					pendingTasks.remove(0);
					pendingCodes.remove(0);
					pendingStatuses.remove(0);
					
					Logger.logDebug("Pending SingleTask SendCommand success");
				} else {
					if(responseHandled == false) {
						handleErrorCodeNotify(BleManagerService.ServiceEvent.SingleTaskKeyEnabled.ordinal(), channelNo, null);
					} else {
						polling = true;
					}
					// リクエストがなくともポーリングが有効な場合はポーリングを行う
					synchronized (lock) {
						if(polling == true && taskRunning == false) {
							// ポーリング状態へ
							Logger.logDebug("channelNo:"+channelNo+" go to Polling runTask:"+taskRunning);
							enterState(ChannelStatus.Polling, DeviceCommand.Unknown, null);
						}
					}
				}
			}
		} else {
			// Background処理を促す
			backgroundPending = false;
			polling = false;
			if(changeState(ChannelStatus.Background) == false) {
				Logger.logError("Illegal state");
				throw new NullPointerException();
			}
		}
		Logger.logEnd();
	}

	/**
	 * Starts auto-reconnect unless the channel is busy in the background. While recovering, the
	 * background flag is dropped and the countdown may restart so recovery can go on. Returns true
	 * only when changeState accepted the status and the callback was asked to reconnect.
	 */
	public final boolean requestReconnect(ChannelStatus status, StatusCallback statusCallback) {
		Logger.logStart("status:"+status);
		
		if(recovering == true) {
			backgroundPending = false;
			if(listener != null) {
				if(listener.isForegroundRecovering(channelNo)) {
					controller.startCountdown();
				}
			}
			Logger.logDebug("Now recovering form background to foreground");
		} else {
			if(isBackgroundProcessing()) {
				Logger.logEnd("Now background processing do nothing");
				return false;
			}
		}
		
		if(changeState(status) == true) {
			statusCallback.requestAutoReconnect(ConnectionState.AutoReConnecting,channelNo);
			Logger.logEnd();
			return true;
		} else {
			Logger.logEnd("no processing");
			return false;
		}
	}
	
	/**
	 * Sends a command now if changeState accepts the status, otherwise queues it. A
	 * GettingDeviceStatus request arriving while busy is dropped but reported as Success, and a
	 * queue that is not empty accepts only StartingTreatment.
	 */
	public final CommandResult enterState(ChannelStatus status, DeviceCommand code, CommandTask commandTask) {
		Logger.logStart("channelNo:"+channelNo+" current channelStatus:"+channelStatus);
		
		synchronized (lock) {
			// Reset on every call, so only the latest queued treatment command blocks status
			// replies.
			commandBlocked = false;
			if(changeState(status) == false) {
				// イベントをpendingに追加
				switch (status) {
					case GettingDeviceStatus:
						Logger.logEnd("now pending. ignore GetDeviceStatus channelNo:" + channelNo);
						return CommandResult.Success;
					case StartingTreatment:
					case StoppingTreatment:
					case PausingTreatment:
					case RestartingTreatment:
					case SettingTensDeviceTreatmentStatus:
						commandBlocked = true;
						break;
				}
				// For example, with a pause already queued a stop request gets
				// PendingSingleTaskError, while a start request is queued behind it.
				if(pendingTasks.size() != 0 && status != ChannelStatus.StartingTreatment) {
					Logger.logError("Error pending task="+code+" pending count="+pendingCodes.size());
					Logger.logEnd("enterState return false status:"+status);
					return CommandResult.PendingSingleTaskError;
				}
				pendingCodes.add(code);
				pendingTasks.add(commandTask);
				pendingStatuses.add(status);
				
				Logger.logEnd("pending return true status:"+status);
				return CommandResult.PendingSingleTask;
			} else {
				// The status has already changed at this point, so InvalidOperation and
				// Disconnected still leave the new status in place; the Polling path relies on
				// this.
				if(commandTask != null) {
					if(peripheralCommunicator == null) {
						Logger.logDebug("peripheralCommunicator null return Disconnected:"+status);
						return CommandResult.Disconnected;
					} else {
						taskRunning = true;
						commandTask.sendCommand(peripheralCommunicator,this,lastResponseTime,currentCode == DeviceCommand.DeviceLedFlash ? 2000 : 300);
						Logger.logDebug("SingleTask SendCommand success enterState return Success:"+status);
						return CommandResult.Success;
					}
				} else {
					return CommandResult.InvalidOperation;
				}
			}
		}
	}
	
	/**
	 * Refuses every busy status while a command is running. Otherwise it sets the status
	 * (cancelling the poll timer unless it is Polling) and applies that status's side effects,
	 * returning true.
	 */
	public final boolean changeState(ChannelStatus status) {
		Logger.logStart("status:"+status);
		
		if(isProcessing(status)==true) {
			Logger.logEnd("Now processing. The request has been pending. ");
			return false;
		}
		
		setChannelStatus(status);
		switch(status) {
		case Idle:
			break;
			
		case ReConnecting:
			// Reconnecting drops all queued commands and ends any intensity recovery at the
			// current restart level.
			clearPending();
			if(intensity.recoveryMode == IntensityMode.Recovering) {
				finishRecovery(false);
			}
			break;
			
		case Background:
			backgroundPending = false;
			break;
			
		case FlashingLED:
		case GettingDeviceStatus:
		case StartingTreatment:
		case PausingTreatment:
		case RestartingTreatment:
		case SettingTensDeviceTreatmentStatus:
		case GettingDeviceLogData:
		case StoppingTreatment:
			break;
			
		case Polling:
			// Polls every 2000 ms, or 300 ms once right after a successful command; the timeout
			// calls onTimeout.
			long pollingInterval = 2000;
			polling = true;
			if(fastPolling) {
				// コマンド完了直後は早めにポーリング
				pollingInterval = 300;
				fastPolling = false;
			}
			controller.startTimeout(pollingInterval);
			break;
			
		default:
			Logger.logEnd("Invalid status:"+status);
			return false;
		}
		
		Logger.logEnd();
		return true;
	}
	
	/**
	 * A transfer failure is reported with a connection ErrorInfo, and the queue and polling are
	 * then dropped.
	 */
	private void handleError(DeviceCommand code, int channelNo, AccessLibException ex) {
		ErrorInfo errInfo = ErrorFactory.createConnectError(code, channelNo, ex);
		handleErrorCodeNotify( BleManagerService.ServiceEvent.Error.ordinal(), channelNo, errInfo);
		clearPending();
		polling = false;
	}
	
	/**
	 * A null ErrorInfo from the factory means nothing is reported. DeviceB0 and DeviceB7 errors
	 * keep the queue and polling so the channel can carry on.
	 */
	private void handleErrorCode(DeviceCommand code, int channelNo, byte resultCode, int errorCode) {
		ErrorInfo errInfo = ErrorFactory.createLibraryError(code, channelNo, resultCode, errorCode);
		if(errInfo == null) {
			return;
		}
		handleErrorCodeNotify( BleManagerService.ServiceEvent.Error.ordinal(), channelNo, errInfo);
		if (!(errInfo.kind == ErrorInfo.ErrorKind.DeviceB0) && !(errInfo.kind == ErrorInfo.ErrorKind.DeviceB7)) {
			clearPending();
			polling = false;
		}
	}
	
	/**
	 * Also clears taskRunning, so the next enterState is accepted at once.
	 */
	public final void clearPending() {
		taskRunning = false;
		polling = false;
		pendingTasks.clear();
		pendingCodes.clear();
		pendingStatuses.clear();
	}
	
	/**
	 * Idle, Polling and ReConnecting can always be entered; every other status only when no
	 * command is running.
	 */
	private boolean isProcessing(ChannelStatus status) {
		switch(status) {
		case Idle:
		case Polling:
		case ReConnecting:
			return false;
		default:
			break;
		}
		
		if(taskRunning == true) {
			return true;
		}
		return false;
	}

	/**
	 * Always passes 0 as errCode.
	 */
	final void handleErrorCodeNotify(int serviceEvent, int channelNo, ErrorInfo errInfo) {
		notifyListenerWithCode(serviceEvent, channelNo, 0, errInfo);
	}
	
	private void notifyListenerWithCode(int serviceEvent, int channelNo, int errCode, ErrorInfo errInfo) {
		if(null != listener) {
			listener.onError(serviceEvent, channelNo, errCode, errInfo);
		}
	}
	
	/**
	 * Null when no listener is set, which the history writers treat as "no context".
	 */
	private Context getContext() {
		if(null != listener) {
			return listener.getContext();
		}
		return null;
	}
	
	/**
	 * True when already in Background or about to switch to it at the end of the current reply.
	 */
	private boolean isBackgroundProcessing() {
		if(channelStatus == ChannelStatus.Background || backgroundPending) {
			return true;
		}
		return false;
	}
	
	/**
	 * A restartIntensity equal to defaultIntensity means recovery was already finished, so nothing
	 * happens. Otherwise intensity becomes restartIntensity and restartIntensity is reset to the
	 * default.
	 */
	private void finishRecovery(boolean isAutoReConnecting) {
		int restartIntensity = intensity.restartIntensity;
		
		if (restartIntensity == intensity.defaultIntensity) {
			Logger.logInfo("already restart intensity initialized.");
			return;
		}
		
		// After a failure one level is taken off and the result is held at 0 or above: restart 5
		// gives 4, and restart 0 gives -1, which becomes 0.
		if (isAutoReConnecting) {
			restartIntensity -= 1;
			restartIntensity = (byte) restartIntensity;
			if(restartIntensity <=0) {
				restartIntensity = 0;
			}
		}
		Logger.logInfo("finishRecovery intensity="+restartIntensity);
		intensity.intensity = (byte) restartIntensity;
		intensity.restartIntensity = intensity.defaultIntensity;
		
		if(isAutoReConnecting) {
			// In the background there is no later status reply to close the recovery, so the mode
			// is reset to Normal here.
			if(isBackgroundProcessing()) {
				intensity.recoveryMode = IntensityMode.Normal;
			}
		}
	}
	
	public final void resetTreatment() {
		if (null != controller) controller.stopCountdown();
	}
	
	/**
	 * Stops the LED timeout, the polling timer and the countdown so that no callback fires after
	 * shutdown.
	 */
	public final void shutdown() {
		stopLedTimer();
		controller.cancelTimeout();
		controller.stopCountdown();
	}
	
	/**
	 * Schedules this channel's alarm for the controller's remaining countdown seconds.
	 */
	public final void syncCountdown() {
		AppUtils.scheduleAlarm(getContext(), channelNo, controller.countDownTime);
	}

	public final void notifyStatus() {
		AppUtils.cancelAlarm(getContext(), channelNo);
	}
	
	/**
	 * Called by the controller when the poll timer expires; it only asks the listener to poll, and
	 * the timer is restarted when the next reply brings the channel back to Polling.
	 */
	@Override
	public final void onTimeout() {
		if(this.polling == true) {
			if(channelStatus != ChannelStatus.Background) {
				if(this.backgroundPending == false) {
					if(listener != null) {
						listener.onPollingStarted(this.channelNo);
					}
				} else {
					Logger.logDebug("Now background process pending. timeoutPolling do nothing.");
				}
			} else {
				Logger.logDebug("Now background processing. timeoutPolling do nothing.");
			}
		} else {
			Logger.logDebug("Now not polling. timeoutPolling do nothing.");
		}
	}
	
	@Override
	public final boolean isOperating() {
		handleErrorCodeNotify(BleManagerService.ServiceEvent.TreatmentTimerCountDown.ordinal(), channelNo, null);
		return !isBackgroundProcessing();
	}

	@Override
	public final void onRemainTimeCorrected() {
		// Re-arms the alarm with the corrected countdown by cancelling and scheduling again, but
		// only while a treatment is running.
		if (controller.isTreatmentRunning()) {
			notifyStatus();
			syncCountdown();
		}
	}
}
