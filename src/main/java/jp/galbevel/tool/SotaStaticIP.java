/*
 * Applies the static IP part of the settings by running a shell script with address options.
 * setStaticIp reads the settings through SotaSettings, returns false without running anything when
 * static IP is off, the IP is empty or a value fails the address check, and otherwise builds the
 * command and runs it.
 */
package jp.galbevel.tool;

import java.util.regex.Pattern;

import jp.galbevel.RobotLib.CRobotUtil;
import jp.galbevel.util.StringUtils;

public class SotaStaticIP {
	
	private static final String TAG = SotaStaticIP.class.getSimpleName();
    
	private static final String STATICIP_EDISON_SH = "/home/galbevel/vstonemagic/wps/staticip_edison.sh";
	private static final String FMT_IP = " -i %s";
	private static final String FMT_MASK = " -m %s";
	private static final String FMT_DGW = " -g %s";
	private static final String FMT_BROADCAST = " -b %s";
	/**
	 * Allows only hex digits, dots, colons and slashes, so IPv4, IPv6 and prefix-length text pass
	 * while spaces or shell characters fail and each value stays one argument.
	 */
	private static final Pattern ADDRESS_PATTERN = Pattern.compile("[0-9A-Fa-f.:/]+");

	private static boolean isAddress(String value) {
		return ADDRESS_PATTERN.matcher(value).matches();
	}

	/**
	 * 静的IP設定
	 * 無効またはIPアドレス未設定の時は何もせずfalseを返す
	 */
	public boolean setStaticIp() {
		
		try {
			SotaSettingsParam settings = SotaSettings.getInstance().getSotaSettings();
			if (settings == null) return false;
			if (!settings.enableStaticIP) return false;
			if(StringUtils.isNullOrEmpty(settings.staticIP.ipAddress)) {
				return false;
			}
			// The IP must always pass; mask, gateway and broadcast are checked only when given.
			if (!isAddress(settings.staticIP.ipAddress)
					|| (!StringUtils.isNullOrEmpty(settings.staticIP.subnetMask) && !isAddress(settings.staticIP.subnetMask))
					|| (!StringUtils.isNullOrEmpty(settings.staticIP.defaultGateway) && !isAddress(settings.staticIP.defaultGateway))
					|| (!StringUtils.isNullOrEmpty(settings.staticIP.broadcast) && !isAddress(settings.staticIP.broadcast))) {
				CRobotUtil.Log(TAG, "[setStaticIp]invalid address setting");
				return false;
			}
			
			// Options go in the order -i, -m, -g, -b, each only when set, so with no gateway or
			// broadcast the command is the script path followed by the -i and -m values.
			StringBuilder sb = new StringBuilder();
			sb.append(STATICIP_EDISON_SH);
			sb.append(String.format(FMT_IP, settings.staticIP.ipAddress));
			if (!StringUtils.isNullOrEmpty(settings.staticIP.subnetMask)) {
				sb.append(String.format(FMT_MASK, settings.staticIP.subnetMask));
			}
			if (!StringUtils.isNullOrEmpty(settings.staticIP.defaultGateway)) {
				sb.append(String.format(FMT_DGW, settings.staticIP.defaultGateway));
			}
			if (!StringUtils.isNullOrEmpty(settings.staticIP.broadcast)) {
				sb.append(String.format(FMT_BROADCAST, settings.staticIP.broadcast));
			}
		
			// 実行コマンド作成
			String cmd = sb.toString();
			CRobotUtil.Log(TAG, "[setStaticIp]cmd:"+cmd);
			
			// コマンド実行
			ConfigUtils.runCmd(cmd);
			
			// true means the command was issued; runCmd's outcome is not checked here.
			return true;

		} catch (Exception e) {
			// Any exception, for example from a null staticIP read from the JSON, ends in false.
			e.printStackTrace();
			return false;
		}
	}
}
