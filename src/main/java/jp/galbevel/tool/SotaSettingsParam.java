/*
 * Settings model that Gson turns to and from the JSON file SotaSettings keeps; field names are the
 * JSON keys, and the initial values are what an empty file yields. StaticIP is read by
 * SotaStaticIP to build its network command.
 */
package jp.galbevel.tool;

/**
 * Sotaの設定（SotaSettingsに保存する）
 */
public class SotaSettingsParam {
		public String version="1.0.0";
		
		/* 自身のIPをサーバーに送付するか？*/
		public boolean isSearchedIpAddress = true;
		/* 強制的にWifi経由にするか */
		public boolean isForcedIncoming = false;
		/* 静的IP設定（=DHCPをやめて固定IPにするか） */
		public boolean enableStaticIP = false;
		/**
		 * Empty strings mean unset; SotaStaticIP does nothing without ipAddress and leaves out
		 * each other option while it is empty.
		 */
		public StaticIP staticIP = new StaticIP();
		public SleepConf sleepConf = new SleepConf();

		public VoiceType voicetype = new VoiceType();
		
		/**
		 * Has no default, so it is null unless the JSON holds it, and Gson with default settings
		 * writes no key for it.
		 */
		public DNS dns;
		
		/**
		 * 静的IP設定時のパラメーター
		 */
		public class StaticIP {
			public String ipAddress = "";
			public String subnetMask = "";
			public String broadcast = "";
			public String defaultGateway = "";
		}
		
		/**
		 * 睡眠する状況設定
		 */
		public class SleepConf {
			/* タッチやモーション検出が何も無い場合、睡眠に移行する時間(単位：分) */
			public int timeToSleepMin = 5;
			/** 認識失敗回数が指定以上になり、睡眠に移行する */
			public InvalidRecog invalidRecog = new InvalidRecog();
			
			/**
			 * 認識失敗回数が異常の設定
			 */
			public class InvalidRecog {
				/* 認識失敗回数許容回数 */
				public int allowCnt = 20;
				/* 認識失敗許容回数の認識間隔 msec */
				public long intervalTime = 10*60*1000;
				/* モーション検出を認識失敗にカウントから除外する時間 */
				public int motionDetectInvalidMinTime = 10;
			}
			
		}

		/**
		 * 音声タイプの設定
		 */
		public class VoiceType {
			/** TTSが利用可能か */
			public boolean enable=false;
			/** ボイス(現状VoiceRoid限定)モデル名 */
			public String model="Sota_A";
			/** 話者スピード (VoiceRoid時のみ)0 - 255 */
			public int speechrate=11;
			/** 話者ピッチ  0 - 255 */
			public int pitch=13;
			/** 話者イントネーション  0 - 255(VoiceRoid時のみ) */
			public int intonation=11;
		}
		
		/**
		 * Its fields are package-private, but Gson still reads and writes them because it works by
		 * reflection on all non-transient fields.
		 */
		public class DNS {
			String[] nameservers;
			String domain;
			String[] searchs;
		}
}
