/*
 * Sends the robot's local IP address and servo log summaries to a web API as JSON POST requests.
 * postRobotErrorLog first resends any JSON left over from an earlier failed upload. It then moves
 * the servo meter and log files to a working location, parses them into a RobotErrorLog and
 * deletes the working copies. The result is added to a running total file and then posted, and a
 * failed post saves the JSON to the backup file. postLocalIPAddress is independent and sends the
 * serial code with the given address.
 */
package jp.galbevel.condition;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import jp.galbevel.RobotLib.CRobotUtil;
import jp.galbevel.network.HttpHelper;
import jp.galbevel.network.HttpRequest;
import jp.galbevel.network.HttpResponse;
import jp.galbevel.tool.ConfigUtils;
import jp.galbevel.tool.FileUtil;

class PostRobotStatus {
	private static final String TAG = "PostRobotStatus";

	private static final String URL_IPADDRESS_UPDATE = "https://api.robot.example/api/sotawebapi/ipaddress/update";
	private static final String URL_ROBOT_ERROR_LOG = "https://api.robot.example/api/sotawebapi/logmanager";

	private static final String PATH_SVMETER = "/home/galbevel/vstonemagic/svmeter.csv";
	private static final String PATH_SVMETER_COPY = "/var/sota/svmeter.csv";

	private static final String PATH_SVLOG = "/home/galbevel/vstonemagic/svlog.txt";
	private static final String PATH_SVLOG_COPY = "/var/sota/svlog.txt";

	/**
	 * Holds JSON from a failed post. While this file exists, the next postRobotErrorLog call must
	 * send it before anything else.
	 */
	private static final String PATH_BACKUP_JSON = "/var/sota/cantpostjson.txt";
	private static final String PATH_SUM_JSON = "/home/galbevel/nodejs/maintenance/svstatus.json";

	/**
	 * Gson serializes this into the request body, so the field names become the JSON keys
	 * serialcode and ipaddress.
	 */
	static class UpdateIPRequest {
		String serialcode;
		String ipaddress;
	}

	public static void main(String[] args) {
		postLocalIPAddress("192.168.1.67");
	}

	/**
	 * Returns true only for an HTTP 200 reply. A null response or any other code gives false, and
	 * the caller gets no other detail.
	 */
	public static boolean postLocalIPAddress(String ip) {
		Gson gson = new Gson();
		UpdateIPRequest req = new UpdateIPRequest();
		req.serialcode = CRobotUtil.getSerialCode();
		req.ipaddress = ip;
		HttpRequest httpreq = HttpRequest.createPostJson(URL_IPADDRESS_UPDATE,
				false, false, 2000,gson.toJson(req));
		httpreq.setUserAgent(ConfigUtils.getHwCode());
		HttpResponse resp = HttpHelper.HttpProc(httpreq);
		if(resp!=null){
			CRobotUtil.Log(TAG, "[Post Local IP]["+ip+"][result:" + resp.responseCode + "]");
			if (resp.responseCode == HttpURLConnection.HTTP_OK) {
				return true;
			}
		}else{
			// resp is null in this branch, so the logged result is always "null".
			CRobotUtil.Log(TAG, "[Post Local IP]["+ip+"][result:" + resp + "]");
		}
		return false;
	}

	public static boolean postRobotErrorLog() {
		RobotErrorLog postdata = new RobotErrorLog();
		Gson gson = new Gson();
		File backupfile = new File(PATH_BACKUP_JSON);
		// If the old payload cannot be sent, the method returns before touching the log files, so
		// they stay in place for the next attempt.
		if (backupfile.exists()) {
			CRobotUtil.Log(TAG, "Found Old Json");
			String json = FileUtil.ReadAllString(PATH_BACKUP_JSON, "UTF-8");
			if (!postRobotErrorLog(json)) {
				CRobotUtil.Err(TAG, "Old Json Post Error");
				return false;
			}
			// The backup is deleted only after its post succeeded.
			backupfile.delete();
		}

		File svMeterfile = new File(PATH_SVMETER);
		File svMeterfile_copy = new File(PATH_SVMETER_COPY);
		// The original is deleted only after the copy succeeds. If the copy throws, the copy
		// reference is nulled so it is skipped below.
		if (svMeterfile.exists()) {
			try {
				Files.copy(svMeterfile.toPath(), svMeterfile_copy.toPath(),
						StandardCopyOption.COPY_ATTRIBUTES,
						StandardCopyOption.REPLACE_EXISTING);
				svMeterfile.delete();
			} catch (IOException e) {
				e.printStackTrace();
				svMeterfile_copy = null;
			}
		}

		File svLogfile = new File(PATH_SVLOG);
		File svLogfile_copy = new File(PATH_SVLOG_COPY);
		if (svLogfile.exists()) {
			try {
				Files.copy(svLogfile.toPath(), svLogfile_copy.toPath(),
						StandardCopyOption.COPY_ATTRIBUTES,
						StandardCopyOption.REPLACE_EXISTING);
				svLogfile.delete();
			} catch (IOException e) {
				CRobotUtil.Err(TAG, "");
				e.printStackTrace();
				svLogfile_copy = null;
			}
		}

		// Both references are null only when both copies threw. An absent source file leaves its
		// reference set.
		if (svMeterfile_copy == null && svLogfile_copy == null) {
			return true;
		}

		postdata.LoadLogfiles(svMeterfile_copy, svLogfile_copy);

		// The working copies are removed after parsing whether or not the upload later succeeds.
		// After that the data survives only in the total file and in the JSON.
		if (svMeterfile_copy != null)
			svMeterfile_copy.delete();
		if (svLogfile_copy != null)
			svLogfile_copy.delete();

		// The running total is read, increased through addAll and saved back. If it cannot be
		// read, this run's record becomes the new total.
		String sumjson = FileUtil.ReadAllString(PATH_SUM_JSON, "UTF-8");
		if (sumjson != null) {
			RobotErrorLog sumlog = gson
					.fromJson(sumjson, RobotErrorLog.class);
			sumlog.addAll(postdata);
			FileUtil.SaveFile(PATH_SUM_JSON, gson.toJson(sumlog)
					.getBytes());
		} else {
			FileUtil.SaveFile(PATH_SUM_JSON, gson.toJson(postdata)
					.getBytes());
		}

		// The payload holds only this run's data, not the running total.
		String json = gson.toJson(postdata);
		System.out.println(json);
		if (!postRobotErrorLog(json)) {
			FileUtil.SaveFile(PATH_BACKUP_JSON, json.getBytes());
			return false;
		}
		return true;
	}

	/**
	 * Any exception from building or sending the request is caught and counts as failure, so
	 * callers only ever see true or false.
	 */
	private static boolean postRobotErrorLog(String json) {
		System.out.println(json);
		boolean isSuccess = false;
		try {
			HttpRequest request = HttpRequest.createPostJson(
					URL_ROBOT_ERROR_LOG, true, false, 2000, json);
			HttpResponse response = HttpHelper.HttpProc(request);
			isSuccess = (response != null && response.responseCode == HttpURLConnection.HTTP_OK);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (isSuccess) {
			CRobotUtil.Log(TAG, "Succeeded in sending log.");
		} else {
			// Saving the backup is left to the caller. The retry path at the start of
			// postRobotErrorLog returns without saving, because the backup file already exists.
			CRobotUtil.Log(TAG, "Post Error , Save json back up");
		}
		return isSuccess;
	}
}
