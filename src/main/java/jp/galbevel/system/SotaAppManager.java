/*
 * Runs the button-driven menu process. main builds one instance, and its constructor connects
 * robot memory, starts the TCP control server and helper threads, builds the settings menu and the
 * app list, then plays the greeting. ButtonProc then blocks, reading one command line at a time
 * from a named pipe and dispatching it on the current Mode. That Mode is one volatile state shared
 * by the loop, the app and config listeners and the static lock methods. Menu navigation moves
 * ConfigPos through ConfigMenuList or AppList and speaks each entry. Apps started from the menu
 * report back through listeners, which set the mode and restart the startup app when they stop.
 */
package jp.galbevel.system;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import jp.galbevel.RobotLib.CPlayWave;
import jp.galbevel.RobotLib.CRobotMem;
import jp.galbevel.RobotLib.CRobotMotion;
import jp.galbevel.RobotLib.CRobotUtil;
import jp.galbevel.app.SotaAplayCtlThread;
import jp.galbevel.app.SotaAppAlarm;
import jp.galbevel.app.SotaAppExec;
import jp.galbevel.app.SotaAppParams;
import jp.galbevel.condition.SotaScheduleTask;
import jp.galbevel.config.ConnectWifiQRCode;
import jp.galbevel.config.ConnectWifiWPS;
import jp.galbevel.config.SerialCodeVoice;
import jp.galbevel.config.SotaConfigBase;
import jp.galbevel.config.SotaIPAddress;
import jp.galbevel.config.SotaOperationTest;
import jp.galbevel.config.SotaUpdate;
import jp.galbevel.config.SotaVersion;
import jp.galbevel.hwctl.LEDColorTask;
import jp.galbevel.tool.ConfigUtils;
import jp.galbevel.tool.SotaSettings;

public class SotaAppManager {
	final static String TAG = "SotaAppManager";

	/**
	 * Base directory for every sound, script and pipe path below; VoiceFile, Cmd and the menu
	 * sound names are all joined onto it by plain string concatenation.
	 */
	public static final String VSTONEMAGIC_HOME = "/home/galbevel/vstonemagic/";
	public static final String APP_HOME = "/home/galbevel/vstonemagic/app/jar/";
	public static final String LOG_HOME = "/home/galbevel/vstonemagic/app/log/";
	public static final String APP_PROP_FILEPATH = "/home/galbevel/vstonemagic/app/jar/app.properties";

	ControlTCPServer tcpserver;
	SotaScheduleTask scheduletask;
	CRobotMotion motion;

	/**
	 * Set in main only after the constructor returns, so lockButton and unLockButton called during
	 * construction do nothing.
	 */
	private static SotaAppManager instance;

	private static class OperationLogTag {
		private static final String WAKEUP = "[sota_app_manager][wakeup]";
		private static final String POWEROFF = "[sota_app_manager][poweroff]";
	}

	/**
	 * The constructor must finish first because it creates the pipe wrapper that ButtonProc reads.
	 */
	public static void main(String[] args) {
		SotaAppManager app = new SotaAppManager();
		instance = app;
		app.ButtonProc();
	}

	public SotaAppManager() {

		// Registered first, so the pipe file is still removed if a later setup step fails and the
		// JVM exits.
		Runtime.getRuntime().addShutdownHook(new Shutdown());

		ConfigUtils.saveVersionFile();

		if (CRobotUtil.isEdison() || CRobotUtil.isRpi()) {
			ConfigUtils.setAudioConf();
		} else if (CRobotUtil.isWindows()) {
		}

		CRobotMem mem = new CRobotMem();
		mem.Connect();
		// Memory is connected before the motion object is built on it, and the LED task is created
		// before the TCP server that receives it.
		motion = new CRobotMotion(mem) {

			@Override
			public HashMap<Byte, Short> getSpeechRecogLEDColor() {
				// No colour map is supplied for speech-recognition LEDs.
				return null;
			}
		};
		ledcolortask = LEDColorTask.createInstance(motion);
		tcpserver = new ControlTCPServer(mem, ledcolortask);
		tcpserver.StartServer();
		new SotaAplayCtlThread().start();

		try {
			scheduletask = new SotaScheduleTask();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Builds the menus, creates the pipe, plays the greeting and starts the startup app, all
		// before main reaches ButtonProc.
		InitAppMng();
		setupSotaSettings();
	}

	private void setupSotaSettings() {
		Runnable r = new Runnable() {

			@Override
			public void run() {
				CRobotUtil.Log(TAG, "[setupSotaSettings]setup");
				SotaSettings.setupSotaSettings();
			}
		};
		// Runs on its own thread so the constructor does not wait for the settings setup.
		new Thread(r).start();
	}

	private class VoiceFile {

		private static final String OHAYO = VSTONEMAGIC_HOME + "power/ohayou.wav";
		private static final String OYASUMI = VSTONEMAGIC_HOME + "power/oyasumi.wav";
		private static final String VOL_UP = VSTONEMAGIC_HOME + "volume/vol_up.wav";
		private static final String VOL_DOWN = VSTONEMAGIC_HOME + "volume/vol_down.wav";
		private static final String ENDING_SETTING_MODE = VSTONEMAGIC_HOME + "menu/Ending_Setting_Mode.wav";
		private static final String APP_START = VSTONEMAGIC_HOME + "menu/app_start.wav";
		private static final String DESCRIPTION = VSTONEMAGIC_HOME + "menu/Description.wav";
		private static final String SETTING_MODE = VSTONEMAGIC_HOME + "menu/Setting_Mode.wav";
		private static final String APP_END = VSTONEMAGIC_HOME + "menu/app_end.wav";
		private static final String LOCK_BTN = VSTONEMAGIC_HOME + "menu/lock_btn.wav";
		private static final String UNLOCK_BTN = VSTONEMAGIC_HOME + "menu/unlock_btn.wav";
		private static final String LOCKED_BTN = VSTONEMAGIC_HOME + "menu/locked_btn.wav";
	}

	private class Cmd {
		private static final String POWEROFF = "poweroff";
		private static final String VOLUMEUP = VSTONEMAGIC_HOME + "volume/speakerctl.sh up";
		private static final String VOLUMEDOWN = VSTONEMAGIC_HOME + "volume/speakerctl.sh down";
	}

	/**
	 * One settings-menu entry: sound_sel is spoken when the cursor lands on it, sound_exec when it
	 * runs, and obj is run unless the entry is the app-list entry.
	 */
	class configParam {
		String name;
		String sound_sel;
		String sound_exec;
		SotaConfigBase obj;
		String type;

		public configParam(String _name, String _sound_sel, String _sound_exec, SotaConfigBase _obj) {
			name = _name;
			sound_sel = _sound_sel;
			sound_exec = _sound_exec;
			obj = _obj;
		}

	}

	private enum Mode {
		MODE_IDLE, MODE_CONFIG, MODE_APP_SELECT, MODE_APP_RUN, MODE_CONFIG_RUN, MODE_STARTUP_RUN, MODE_UPDATE_RUN, MODE_BTN_LOCK
	};

	/**
	 * Volatile because listener callbacks and the static lock methods may write it from threads
	 * other than the ButtonProc loop.
	 */
	private volatile Mode MODE = Mode.MODE_IDLE;

	/**
	 * Named pipe that ButtonProc reads; other processes write the command strings below into it,
	 * one per line.
	 */
	static final String FIFO_NAME = "/home/galbevel/vstonemagic/menu.fifo";
	static final String CMD_BTN0S = "CMD_BTN0S";
	static final String CMD_BTN1S = "CMD_BTN1S";
	static final String CMD_BTN4S = "CMD_BTN4S";
	static final String CMD_BTN0L = "CMD_BTN0L";
	static final String CMD_BTN1L = "CMD_BTN1L";
	static final String CMD_BTN4L = "CMD_BTN4L";
	static final String CMD_BTN01S = "CMD_BTN01S";
	static final String CMD_BTN01L = "CMD_BTN01L";
	static final String CMD_BTN014L = "CMD_BTN014L";

	static final String RELOAD = "RELOAD";
	static final String START_STARTUP = "START_STARTUP";
	static final String STOP_STARTUP = "STOP_STARTUP";
	static final String SYSTEM_UPDATE = "SYSTEM_UPDATE";

	static final String CONF_END_CONFIG = "CONF_END_CONFIG";
	static final String CONF_APPPLAY = "CONF_APPPLAY";
	static final String CONF_IPADDRESS = "CONF_IPADDRESS";
	static final String CONF_OPE_TEST = "CONF_OPE_TEST";
	static final String CONF_UPDATE = "CONF_UPDATE";
	static final String CONF_SEREALCODE = "CONF_SEREALCODE";
	static final String CONF_QR_CODE = "CONF_QR_CODE";
	static final String CONF_WPS = "CONF_WPS";

	/**
	 * Cleared by STOP_STARTUP so that later startStartUp calls from listeners do not relaunch the
	 * startup app.
	 */
	boolean startupEnable = true;

	SotaAppExec startupapp = null;
	/**
	 * Index 0 is always the fixed end-of-menu entry, so real apps start at index 1.
	 */
	public ArrayList<SotaAppExec> AppList;
	/**
	 * Timer-triggered apps; kept apart from AppList so they never appear in the spoken menu.
	 */
	ArrayList<SotaAppAlarm> AlarmAppList;
	LEDColorTask ledcolortask = null;

	/**
	 * Built even when the update menu entry is hidden, so the SYSTEM_UPDATE command can still run
	 * it.
	 */
	private configParam execUpdate;
	private static final String DISABLE_APP_PLAY_PATH = "/var/sota/disableAppPlay";
	private static final String DISABLE_MENU_PATH = "/var/sota/disableMenu.json";
	private DisableMenu disableMenu;

	// static, so that Gson builds them with their constructors and a file without "menu" keeps one
	private static class DisableMenu {
		private boolean all;
		private Menu menu = new Menu();

		private static class Menu {
			private boolean app;
			private boolean ipaddress;
			private boolean opetest;
			private boolean update;
			private boolean version;
			private boolean serialcode;
			private boolean qrcode;
			private boolean wps;
		}
	}

	/**
	 * Builds disableMenu from the JSON file, and the presence of a separate flag file forces the
	 * app-list entry off.
	 */
	private void loadDisableMenu() {
		boolean disableApp = new File(DISABLE_APP_PLAY_PATH).exists();

		File disableMenuFile = new File(DISABLE_MENU_PATH);
		// Without the JSON file every entry stays enabled (Gson is not used, so all booleans
		// default to false) except app, which follows the flag file.
		if (disableMenuFile == null || !disableMenuFile.exists()) {
			disableMenu = new DisableMenu();
			disableMenu.menu.app = disableApp;
			return;
		}

		byte[] data = null;
		try {
			data = Files.readAllBytes(disableMenuFile.toPath());
		} catch (IOException e) {
			e.printStackTrace();
		}

		// A read failure returns here and leaves disableMenu unchanged.
		if (data == null) {
			return;
		}

		String json = new String(data);
		Gson gson = new Gson();
		// Keys missing from the JSON keep their false defaults.
		disableMenu = gson.fromJson(json, DisableMenu.class);
		// The flag file can only disable the app entry, never re-enable one the JSON disabled.
		if (disableApp) {
			disableMenu.menu.app = disableApp;
		}

		CRobotUtil.Log(TAG, "loaded disable menu settings");
	}

	/**
	 * The insertion order below fixes each entry's ConfigPos index; with the menu not fully
	 * disabled, index 0 is always the end entry that the BTN01 handlers run through execConfig(0).
	 */
	private void setconfig() {
		configParam tmp;
		ConfigMenuList = new ArrayList<configParam>();
		execUpdate = new configParam(CONF_UPDATE, "menu/Update.wav", "update/Starting_Update.wav",
				new SotaUpdate(updateExecListener));

		loadDisableMenu();
		// With everything disabled the list stays empty, and CMD_BTN01L refuses to enter config
		// mode.
		if (disableMenu.all) {
			return;
		}

		tmp = new configParam(CONF_END_CONFIG, "menu/End_Setting_Mode.wav", "menu/Ending_Setting_Mode.wav", null);
		ConfigMenuList.add(tmp);
		if (!disableMenu.menu.app) {
			tmp = new configParam(CONF_APPPLAY, "menu/app_menu.wav", "menu/app_menu_select.wav", null);
			ConfigMenuList.add(tmp);
		}
		if (!disableMenu.menu.ipaddress) {
			tmp = new configParam(CONF_IPADDRESS, "menu/IP_Address.wav", null,
					new SotaIPAddress(configExecListener));
			ConfigMenuList.add(tmp);
		}
		if (!disableMenu.menu.opetest) {
			tmp = new configParam(CONF_OPE_TEST, "menu/Operation_Test.wav", "menu/Start_Operation_Test.wav",
					new SotaOperationTest(configExecListener));
			ConfigMenuList.add(tmp);
		}
		if (!disableMenu.menu.update) {
			ConfigMenuList.add(execUpdate);
		}
		if (!disableMenu.menu.version) {
			tmp = new configParam(CONF_SEREALCODE, "ipvoice/version.wav", null,
					new SotaVersion(configExecListener));
			ConfigMenuList.add(tmp);
		}
		if (!disableMenu.menu.serialcode) {
			tmp = new configParam(CONF_SEREALCODE, "ipvoice/serialcode.wav", null,
					new SerialCodeVoice(configExecListener));
			ConfigMenuList.add(tmp);
		}
		if (!disableMenu.menu.qrcode) {
			tmp = new configParam(CONF_QR_CODE, "menu/qr_setting.wav", "wps/qr_setting_start.wav",
					new ConnectWifiQRCode(configExecListener));
			ConfigMenuList.add(tmp);
		}
		if (!disableMenu.menu.wps) {
			tmp = new configParam(CONF_WPS, "menu/WPS_Connect.wav", "wps/wps.wav",
					new ConnectWifiWPS(configExecListener));
			ConfigMenuList.add(tmp);
		}
	}

	/**
	 * Shared by every config entry except update: when one finishes, the loop returns to idle and
	 * the startup app resumes.
	 */
	SotaConfigBase.SotaConfigExecListener configExecListener = new SotaConfigBase.SotaConfigExecListener() {

		@Override
		public void onStart(SotaConfigBase config) {
			CRobotUtil.Log(TAG, "onStart " + config.getClass().getSimpleName());
		}

		@Override
		public void onStop(SotaConfigBase config) {
			CRobotUtil.Log(TAG, "onStop " + config.getClass().getSimpleName());
			setMODE(Mode.MODE_IDLE);
			startStartUp();
		}

	};

	/**
	 * Update sets its own mode on start, and the mode leaves MODE_UPDATE_RUN only through
	 * execUpdate or a START_STARTUP command.
	 */
	SotaConfigBase.SotaConfigExecListener updateExecListener = new SotaConfigBase.SotaConfigExecListener() {

		@Override
		public void onStart(SotaConfigBase config) {
			CRobotUtil.Log(TAG, "onStart " + config.getClass().getSimpleName());
			setMODE(Mode.MODE_UPDATE_RUN);
		}

		@Override
		public void onStop(SotaConfigBase config) {
			CRobotUtil.Log(TAG, "onStop " + config.getClass().getSimpleName());
		}

	};

	/**
	 * Attached to menu and timer apps; onStart records the app in appexec so that a BTN01 press
	 * can stop it through killapp.
	 */
	SotaAppExec.SotaAppExecListener basicAppExecListener = new SotaAppExec.SotaAppExecListener() {

		@Override
		public void onStart(SotaAppExec app) {
			CRobotUtil.Log(TAG, "onStart " + app.getTitle());
			setMODE(Mode.MODE_APP_RUN);
			appexec = app;
		}

		@Override
		public void onStop(SotaAppExec app) {
			CRobotUtil.Log(TAG, "onStop " + app.getTitle());
			setMODE(Mode.MODE_IDLE);
			startStartUp();
		}

	};

	/**
	 * Only marks the startup app as running; stopping it does not change the mode.
	 */
	SotaAppExec.SotaAppExecListener startupAppExecListener = new SotaAppExec.SotaAppExecListener() {

		@Override
		public void onStart(SotaAppExec app) {
			CRobotUtil.Log(TAG, "onStart startup");
			setMODE(Mode.MODE_STARTUP_RUN);
		}

		@Override
		public void onStop(SotaAppExec app) {
			CRobotUtil.Log(TAG, "onStop startup");
		}

	};

	/**
	 * Rebuilds AppList and AlarmAppList from app.properties; it is called at init and on every
	 * RELOAD.
	 */
	private void loadAppList() {
		CRobotUtil.Log(TAG, "loadAppList ");
		AppList = new ArrayList<SotaAppExec>();
		// Existing alarms are cancelled before the list is replaced, so a reload does not leave
		// old timers firing.
		if (AlarmAppList != null) {
			for (SotaAppAlarm app : AlarmAppList) {
				app.cancel();
			}
		}
		AlarmAppList = new ArrayList<SotaAppAlarm>();
		SotaAppParams app = new SotaAppParams("設定モード終了", null, null, null,
				"/home/galbevel/vstonemagic/menu/End_Setting_Mode.wav", "app", null, null);
		// The end entry takes index 0; each later app receives the list size at the moment it is
		// created as its index.
		SotaAppExec ex = new SotaAppExec(app, AppList.size());
		AppList.add(ex);

		Properties prop = new Properties();
		try {
			CRobotUtil.Debug(TAG, "load ");
			try (InputStreamReader reader = new InputStreamReader(new FileInputStream(new File(APP_PROP_FILEPATH)), "UTF-8")) {
				prop.load(reader);
			}
			CRobotUtil.Debug(TAG, "length ");
			// no length: no apps listed
			String lengthValue = getPropValue(prop, "length");
			int length = lengthValue == null ? 0 : Integer.parseInt(lengthValue);

			// When present, the TimeZone value is written verbatim to /etc/timezone.
			String timezone = getPropValue(prop, "TimeZone");
			if (timezone != null) {
				try {
					File tzfile = new File("/etc/timezone");
					PrintWriter pw = new PrintWriter(new FileWriter(tzfile));
					pw.write(timezone);
					pw.flush();
					pw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// Startup is "dir/file", and only the first two parts are used: "demo/run.jar" gives
			// dir "demo" and file "run.jar".
			String startuppath = getPropValue(prop, "Startup");
			if (startuppath != null) {
				String[] strs = startuppath.split("/");
				String dir = strs[0];
				String file = strs[1];
				SotaAppParams app1 = new SotaAppParams("StartUp", file, null, dir, null, "app", null, null);
				CRobotUtil.Log(TAG, file + ":" + dir);
				startupapp = new SotaAppExec(app1, AppList.size());
				startupapp.setListener(startupAppExecListener);
			}

			// Keys are numbered from 1: length=2 reads app1.* and app2.*.
			for (int i = 1; i < length + 1; i++) {
				try {
					String posname = "app" + i + ".";
					// workingdir is appended without a separator, so a value of "clock/" puts the
					// title sound at APP_HOME + "clock/title.wav".
					String dir = APP_HOME + getPropValue(prop, posname + "workingdir");
					CRobotUtil.Debug(TAG, "dir " + dir);
					File soundfile = new File(dir + "title.wav");
					String soundfilepath = null;
					if (soundfile.exists())
						soundfilepath = soundfile.getAbsolutePath();
					CRobotUtil.Debug(TAG, "soundfilepath " + soundfilepath);
					SotaAppParams app1 = new SotaAppParams(getPropValue(prop, posname + "title"),
							getPropValue(prop, posname + "jar"), getPropValue(prop, posname + "exec_prop"),
							getPropValue(prop, posname + "workingdir"), soundfilepath,
							getPropValue(prop, posname + "type"), getPropValue(prop, posname + "trigger"),
							getPropValue(prop, posname + "triggeroption"));
					// A null trigger makes this String switch throw, and the empty catch below
					// then drops that entry while the rest still load.
					switch (app1.getTrigger()) {
					case "date":
					case "time":
						CRobotUtil.Log(TAG, "add_list time or date: " + app1.getName() + " " +
								app1.getExec() + " " + soundfilepath);
						SotaAppAlarm timeapp = new SotaAppAlarm(app1, AppList.size());
						timeapp.setListener(basicAppExecListener);
						AlarmAppList.add(timeapp);
						timeapp.settask();

						break;
					// Any trigger other than date or time falls through to the menu case and is
					// listed in AppList.
					default:
					case "menu":
						CRobotUtil.Log(TAG, "add_list app : " + app1.getName() + " " +
								app1.getExec() + " " + soundfilepath);
						SotaAppExec ex1 = new SotaAppExec(app1, AppList.size());
						ex1.setListener(basicAppExecListener);
						AppList.add(ex1);
						break;
					}
				} catch (Exception e) {

				}
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void reloadConf() {
		CRobotUtil.Log(TAG, "reloadConf");
		loadAppList();
	}

	/**
	 * Properties.getProperty returns null for a missing key, which callers treat as absent.
	 */
	private String getPropValue(Properties prop, String key) {
		String ret = null;
		try {
			ret = prop.getProperty(key);
		} catch (Exception e) {
		}
		return ret;
	}

	CPlayWave cplay = null;
	NamedPipeUtil fifo;
	/**
	 * One cursor shared by the settings menu and the app list; it is reset to 0 when entering each
	 * of them.
	 */
	int ConfigPos;
	public void InitAppMng() {
		CRobotUtil.Log(TAG, "init");
		ConfigUtils.printOutput(ConfigUtils.runCmd("env"));

		// A leftover pipe is deleted and recreated with mkfifo so the reader always gets a fresh
		// FIFO.
		File fifofile = new File(FIFO_NAME);
		if (fifofile.exists())
			fifofile.delete();
		ConfigUtils.runCmd(
				"mkfifo " + FIFO_NAME);
		// setconfig must run before ButtonProc, which indexes ConfigMenuList.
		setconfig();
		loadAppList();

		fifo = new NamedPipeUtil(FIFO_NAME);
		CRobotUtil.Log(TAG, "cbeck Startup");
		CRobotUtil.Log(TAG, "cbeck End");
		CRobotUtil.Log(TAG, "while hoge");
		// Greeting plays to completion before the startup app is launched.
		wakeup();
		startStartUp();
	}

	public void setMODE(Mode mODE) {
		try {
			CRobotUtil.Log(TAG, "set " + mODE.toString());
		} catch (Exception e) {
		}
		MODE = mODE;
	}

	/**
	 * Starts the startup app only when one is configured, it is enabled, and it is not already
	 * running.
	 */
	private void startStartUp() {
		if (startupapp != null) {
			if (startupEnable && !startupapp.isAlive()) {
				startupapp.start();
			}
		}
	}

	private void stopStartUp() {
		if (startupapp != null) {
			if (startupapp.isAlive()) {
				startupapp.stop();
			}
		}
	}

	/**
	 * Static entry points for other classes; they act on the single instance set in main.
	 */
	public static void lockButton() {
		if (instance != null) {
			instance.setMODE(Mode.MODE_BTN_LOCK);
		}
	}

	/**
	 * Unlocks only from the lock mode, so calling it while an app runs leaves MODE_APP_RUN
	 * untouched.
	 */
	public static void unLockButton() {
		if (instance != null && instance.MODE == Mode.MODE_BTN_LOCK) {
			instance.setMODE(Mode.MODE_IDLE);
		}
	}

	/**
	 * Reads button and system commands from the FIFO and handles them according to the current mode.
	 */
	public void ButtonProc() {
		boolean ret;
		CRobotUtil.Log(TAG, "ButtonProc");

		ConfigPos = 0;

		// Opening a FIFO for reading blocks until a writer opens it, so this can wait
		// indefinitely; this early return sits outside the try, so closeFifo and System.exit are
		// skipped.
		ret = fifo.openFifo();
		if (!ret) {
			CRobotUtil.Err(TAG, "Can not open Button Fifo");
			return;
		}
		try {
			while (true) {
				String str;
				CRobotUtil.Log(TAG, "while");
				str = fifo.popFifo();
				CRobotUtil.Log(TAG, "BTN: " + str + "  MODE:" + MODE);
				// null means end of stream (every writer closed the pipe) or a read error; the
				// pipe is reopened to wait for the next writer.
				if (str == null) {
					fifo.closeFifo();
					ret = fifo.openFifo();
					if (!ret) {
						CRobotUtil.Err(TAG, "Can not open Button Fifo");
						return;
					}
					continue;
				}

				switch (str) {
				/**************** For BUTTON *************************************/
				case CMD_BTN01L:
					// CMD_BTN01L enters the settings menu from idle or startup, leaves either
					// menu, or stops a running app.
					switch (MODE) {
					case MODE_IDLE:
					case MODE_STARTUP_RUN:
						if (disableMenu != null && disableMenu.all) {
							break;
						}
						// The cursor is reset and the startup app stopped before the menu sounds
						// start playing.
						ConfigPos = 0;
						stopStartUp();
						setMODE(Mode.MODE_CONFIG);
						playconfsound_wait(VoiceFile.SETTING_MODE);
						playconfsound(VoiceFile.DESCRIPTION);
						break;
					// Runs entry 0, the end entry, so its exit sound plays before returning to
					// idle.
					case MODE_CONFIG:
					case MODE_APP_SELECT:
						execConfig(0);
						setMODE(Mode.MODE_IDLE);
						startStartUp();
						break;
					case MODE_BTN_LOCK:
						sayLockedButton();
						break;
					// appexec is copied first because killapp sets it to null, and the copy still
					// supplies the title sound.
					case MODE_APP_RUN: {
						SotaAppExec exectemp = appexec;
						if (killapp()) {
							if (exectemp != null) {
								playconfsound_wait(exectemp.getTitleSoundPath());
								playconfsound_wait(VoiceFile.APP_END);
							}
						}
						startStartUp();
						break;
					}
					}
					break;
				case CMD_BTN01S:
					switch (MODE) {
					case MODE_IDLE:
					case MODE_CONFIG_RUN:
					case MODE_STARTUP_RUN:
					case MODE_UPDATE_RUN:
						break;
					case MODE_BTN_LOCK:
						sayLockedButton();
						break;
					case MODE_CONFIG:
					case MODE_APP_SELECT:
						execConfig(0);
						setMODE(Mode.MODE_IDLE);
						startStartUp();
						break;
					// Unlike the long press, this branch does not call startStartUp.
					case MODE_APP_RUN: {
						SotaAppExec exectemp = appexec;
						if (killapp()) {
							if (exectemp != null) {
								playconfsound_wait(exectemp.getTitleSoundPath());
								playconfsound_wait(VoiceFile.APP_END);
							}
						}
						break;
					}
					}
					break;

				// Power-off works in every mode except the button lock.
				case CMD_BTN4L:
					switch (MODE) {
					case MODE_IDLE:
					case MODE_STARTUP_RUN:
					case MODE_CONFIG:
					case MODE_APP_RUN:
					case MODE_CONFIG_RUN:
					case MODE_APP_SELECT:
					case MODE_UPDATE_RUN:
						poweoff();
						break;
					case MODE_BTN_LOCK:
						sayLockedButton();
						break;
					default:
						break;
					}
					break;
				// Outside the menus BTN0S lowers the volume; inside a menu it steps back one
				// entry.
				case CMD_BTN0S:
					switch (MODE) {
					case MODE_IDLE:
					case MODE_STARTUP_RUN:
					case MODE_APP_RUN:
					case MODE_CONFIG_RUN:
					case MODE_UPDATE_RUN:
						volumedown();
						break;
					case MODE_CONFIG:
						// Adding size-1 steps back with wraparound: with 9 entries, position 0
						// gives (0+8)%9 = 8.
						ConfigPos = ConfigPos + ConfigMenuList.size() - 1;
						ConfigPos %= ConfigMenuList.size();
						playconfsound(VSTONEMAGIC_HOME + ConfigMenuList.get(ConfigPos).sound_sel);
						break;
					case MODE_APP_SELECT:
						ConfigPos = ConfigPos + AppList.size() - 1;
						ConfigPos %= AppList.size();
						String fpath = null;
						fpath = AppList.get(ConfigPos).getTitleSoundPath();
						playconfsound(fpath);
						break;
					case MODE_BTN_LOCK:
						sayLockedButton();
						break;
					}
					break;
				// Outside the menus BTN1S raises the volume; inside a menu it steps forward one
				// entry.
				case CMD_BTN1S:
					switch (MODE) {
					case MODE_IDLE:
					case MODE_STARTUP_RUN:
					case MODE_APP_RUN:
					case MODE_CONFIG_RUN:
					case MODE_UPDATE_RUN:
						volumeup();
						break;
					// Forward with wraparound: with 9 entries, position 8 gives 9%9 = 0.
					case MODE_CONFIG:
						ConfigPos += 1;
						ConfigPos %= ConfigMenuList.size();
						playconfsound(VSTONEMAGIC_HOME + ConfigMenuList.get(ConfigPos).sound_sel);
						break;
					case MODE_APP_SELECT:
						ConfigPos += 1;
						ConfigPos %= AppList.size();
						String fpath = null;
						fpath = AppList.get(ConfigPos).getTitleSoundPath();
						playconfsound(fpath);
						break;
					case MODE_BTN_LOCK:
						sayLockedButton();
						break;
					}
					break;
				// BTN4S runs the selected menu entry; it is ignored in the run and idle modes.
				case CMD_BTN4S:
					switch (MODE) {
					case MODE_CONFIG:
						configParam parm = ConfigMenuList.get(ConfigPos);
						execConfig(ConfigPos);
						// execConfig has already set idle for the end entry, and this branch also
						// resumes the startup app.
						if (parm.name.equals(CONF_END_CONFIG)) {
							System.out.println("test");
							setMODE(Mode.MODE_IDLE);
							startStartUp();
						}
						break;
					case MODE_APP_SELECT:
						// Index 0 is the fixed end entry, so selecting it leaves the menu without
						// starting an app or resuming startup.
						if (ConfigPos == 0) {
							setMODE(Mode.MODE_IDLE);
							playconfsound(VoiceFile.ENDING_SETTING_MODE);
							break;
						}
						String fpath = null;
						fpath = AppList.get(ConfigPos).getTitleSoundPath();
						playconfsound_wait(fpath);
						playconfsound(VoiceFile.APP_START);
						// MODE stays MODE_APP_SELECT here; MODE_APP_RUN is set only by
						// basicAppExecListener.onStart.
						AppList.get(ConfigPos).start();
						break;
					case MODE_BTN_LOCK:
						sayLockedButton();
						break;
					}
					break;
				// BTN0L and BTN1L only react by announcing the lock; in every other mode they do
				// nothing.
				case CMD_BTN0L:
					switch (MODE) {
					case MODE_BTN_LOCK:
						sayLockedButton();
						break;
					case MODE_CONFIG:
					case MODE_APP_SELECT:
					case MODE_CONFIG_RUN:
					case MODE_STARTUP_RUN:
					case MODE_APP_RUN:
					case MODE_IDLE:
					case MODE_UPDATE_RUN: {
						break;
					}
					}
					break;
				case CMD_BTN1L:
					switch (MODE) {
					case MODE_BTN_LOCK:
						sayLockedButton();
						break;
					case MODE_CONFIG:
					case MODE_APP_SELECT:
					case MODE_CONFIG_RUN:
					case MODE_STARTUP_RUN:
					case MODE_APP_RUN:
					case MODE_IDLE:
					case MODE_UPDATE_RUN: {
						break;
					}
					}
					break;
				// CMD_BTN014L toggles the button lock in any mode; unlocking always goes to idle,
				// not back to the mode held before locking.
				case CMD_BTN014L:
					switch (MODE) {
					case MODE_BTN_LOCK: {
						setMODE(Mode.MODE_IDLE);
						playconfsound_wait(VoiceFile.UNLOCK_BTN);
						break;
					}
					default: {
						setMODE(Mode.MODE_BTN_LOCK);
						playconfsound_wait(VoiceFile.LOCK_BTN);
						break;
					}
					}
					break;
				/*************** For System ******************************/
				case RELOAD:
					// Reload only rebuilds the app lists, not the settings menu, and it runs in
					// every mode.
					switch (MODE) {
					case MODE_IDLE:
					case MODE_STARTUP_RUN:
					case MODE_CONFIG:
					case MODE_APP_RUN:
					case MODE_CONFIG_RUN:
					case MODE_APP_SELECT:
					case MODE_UPDATE_RUN:
					case MODE_BTN_LOCK:
						reloadConf();
						break;
					}
					break;
				case START_STARTUP:
					// A startup request also ends the update mode, which the update listener never
					// clears on stop.
					if (MODE == Mode.MODE_UPDATE_RUN) {
						setMODE(Mode.MODE_IDLE);
					}
					startupEnable = true;
					startStartUp();
					break;

				case STOP_STARTUP:
					startupEnable = false;
					stopStartUp();
					break;
				// Runs the update entry regardless of the current mode or the disable settings.
				case SYSTEM_UPDATE:
					stopStartUp();
					execUpdate();
					break;
				/**************** For Config Menu *************************************/
				case CONF_END_CONFIG:
					// Config command names are accepted on the pipe but have no effect.
					break;
				case CONF_APPPLAY:
					break;
				case CONF_IPADDRESS:
					break;
				case CONF_OPE_TEST:
					break;
				case CONF_UPDATE:
					break;
				case CONF_SEREALCODE:
					break;
				case CONF_QR_CODE:
					break;
				case CONF_WPS:
					break;
				}
			}
		} finally {
			// System.exit also runs the shutdown hook, which deletes the pipe and stops the apps.
			fifo.closeFifo();
			System.exit(0);
		}
	}

	private void sayLockedButton() {
		playconfsound_wait(VoiceFile.LOCKED_BTN);
	}

	/**
	 * Thin line reader over the named pipe; one instance is owned by the manager and used only
	 * from ButtonProc and the config runners.
	 */
	public static class NamedPipeUtil {

		BufferedReader input;
		String fifoname;

		public NamedPipeUtil(String fifoname) {
			this.fifoname = fifoname;
		}

		public boolean openFifo() {
			File ftmp = new File(fifoname);
			// Makes the pipe file writable by all users so writer processes running under other
			// accounts can send commands.
			ftmp.setWritable(true, false);

			try {
				// FileReader opens with the platform default charset.
				input = new BufferedReader(new FileReader(fifoname));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		public void closeFifo() {
			try {
				input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Returns the next line, or null at end of stream or on an I/O error.
		 */
		public String popFifo() {
			String line = null;
			try {
				if ((line = input.readLine()) != null) {

				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return line;
		}

		/**
		 * Discards lines until the end of the stream; the next popFifo in ButtonProc then returns
		 * null and the pipe is reopened.
		 */
		private void clearFifo() {
			while (popFifo() != null) {

			}
		}
	}

	SotaAppExec appexec = null;

	/**
	 * Returns true whenever an app was recorded, even if it had already stopped; in both cases
	 * appexec is cleared.
	 */
	public boolean killapp() {
		CRobotUtil.Log(TAG, "killapp");
		if (appexec != null) {
			if (appexec.isAlive()) {
				CRobotUtil.Log(TAG, "appexec Stop");
				appexec.stop();
			}
			appexec = null;
			return true;
		} else {
			CRobotUtil.Log(TAG, "appexec not Runnning");
			return false;
		}
	}

	/**
	 * Speaks the entry's exec sound, then either switches to the app list or runs its config
	 * object; exceptions are caught so that a failing entry cannot end the ButtonProc loop.
	 */
	private void execConfig(int pos) {
		try {
			configParam parm = ConfigMenuList.get(pos);
			if (parm.sound_exec != null) {
				playconfsound(VSTONEMAGIC_HOME + parm.sound_exec);
			}
			if (parm.name.equals(CONF_APPPLAY)) {
				setMODE(Mode.MODE_APP_SELECT);
				ConfigPos = 0;
			} else if (parm.obj != null) {
				parm.obj.exec();
			}

			// A config object that set its own mode keeps it; only a plain return to MODE_CONFIG
			// drops back to idle.
			if (MODE == Mode.MODE_CONFIG) {
				setMODE(Mode.MODE_IDLE);
			}
			// Drops commands that arrived while the entry ran, so queued presses are not replayed
			// afterwards.
			fifo.clearFifo();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	ArrayList<configParam> ConfigMenuList;

	/**
	 * Deletes the pipe, stops every app in AppList and ends the LED task when the JVM shuts down.
	 */
	private class Shutdown extends Thread {

		@Override
		public void run() {
			File fifo = new File(FIFO_NAME);
			if (fifo.exists()) {
				fifo.delete();
			}
			for (SotaAppExec app : AppList) {
				app.stop();
			}
			ledcolortask.end();
		}

	}

	/**
	 * Uses the prebuilt execUpdate entry, so this works even when the update menu item is hidden.
	 */
	private void execUpdate() {

		try {
			if (execUpdate.sound_exec != null) {
				playconfsound(VSTONEMAGIC_HOME + execUpdate.sound_exec);
			}
			if (execUpdate.obj != null) {
				execUpdate.obj.exec();
			}
			setMODE(Mode.MODE_IDLE);
			fifo.clearFifo();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops any earlier non-blocking sound first, so only one menu sound plays at a time.
	 */
	public void playconfsound(String Filepath) {
		playstop();
		cplay = CPlayWave.PlayWave(Filepath);
	}

	/**
	 * Blocks until the sound finishes; the handle is not kept, so playstop cannot cut it short.
	 */
	public void playconfsound_wait(String Filepath) {
		playstop();
		CPlayWave.PlayWave_wait(Filepath);
	}

	private void playstop() {
		if (cplay != null) {
			cplay.stop();
			cplay = null;
		}
	}

	public void wakeup() {
		CRobotUtil.Log(TAG, "poweron");
		CRobotUtil.Log(TAG, OperationLogTag.WAKEUP);
		CPlayWave.PlayWave_wait(VoiceFile.OHAYO);
	}

	/**
	 * The goodbye sound plays to the end and the button LED is set before the system poweroff
	 * command runs.
	 */
	public void poweoff() {
		CRobotUtil.Log(TAG, "poweoff");
		CRobotUtil.Log(TAG, OperationLogTag.POWEROFF);
		CPlayWave.PlayWave_wait(VoiceFile.OYASUMI);
		ledcolortask.setBtnLED(); 
		ConfigUtils.printOutput(ConfigUtils.runCmd(Cmd.POWEROFF));
	}

	/**
	 * The volume script's output supplies the number that is spoken.
	 */
	public void volumeup() {
		CRobotUtil.Log(TAG, "volumeup");
		Process proc = ConfigUtils.runCmd(Cmd.VOLUMEUP);
		sayvolume(proc);
	}

	public void volumedown() {
		CRobotUtil.Log(TAG, "volumedown");
		Process proc = ConfigUtils.runCmd(Cmd.VOLUMEDOWN);
		sayvolume(proc);
	}

	/**
	 * The first output line of the script names the sound file: an output of "5" plays
	 * volume/voice/volume5.wav.
	 */
	public void sayvolume(Process proc) {
		// カレントボリューム値読み上げ
		String volume = ConfigUtils.getOutputStrings(proc)[0];
		playconfsound(VSTONEMAGIC_HOME + "volume/voice/volume" + volume + ".wav");
	}

}
