#!/bin/bash
# Stand-in for the robot's own files: lays the scripts the code runs by path (each only logs its
# call in $ROBOT_STUB_STATE/commands.log, or does the little the code waits for), the settings,
# and a blank placeholder wav for every path the code plays (silence, each file a length of its
# own so that a run can tell which one played). Run as root: the code uses fixed paths.
set -e
STATE=${ROBOT_STUB_STATE:-/tmp/robot-stub}
STUBS=$(cd "$(dirname "$0")" && pwd)
ROOT=$(cd "$STUBS/.." && pwd)
mkdir -p "$STATE"
[ -f "$STATE/interfaces" ] || printf 'eth0\nwlan0 192.0.2.23\n' > "$STATE/interfaces"
[ -f "$STATE/vsmd_version" ] || echo 1.2.3 > "$STATE/vsmd_version"
# the camera stand-in sees a blank wall until $STATE/camera names another image
if [ ! -f "$STATE/camera" ]; then
  python3 -c 'import sys; open(sys.argv[1], "wb").write(b"P5\n640 480\n255\n" + bytes([230]) * 640 * 480)' "$STATE/wall.pgm"
  echo "$STATE/wall.pgm" > "$STATE/camera"
fi

V=/home/galbevel/vstonemagic
R=/home/robot/robotmagic
mkdir -p $V/{ipvoice,menu,update,power,volume/voice,wps,app/jar,app/log,operation_test/sound} \
  $R/{ipvoice,menu,update,wps,operation_test/sound} /home/galbevel/nodejs/maintenance \
  /home/galbevel/sotavoice/waitsound /var/sota/tts /var/sota/userlist /var/sota/photo /home/var/log/sotaupdate

# scripts that only log their call
logscript() {
  printf '#!/bin/bash\n# Stand-in for the robot script %s: logs its call.\necho "%s $*" >> "${ROBOT_STUB_STATE:-/tmp/robot-stub}/commands.log"\n%s\n' \
    "$1" "$1" "$2" > "$1"
  chmod +x "$1"
}
logscript $V/wps/staticip_edison.sh
logscript $V/volume/soundconf.sh
# the speaker volume, 0 to 10, kept in $ROBOT_STUB_STATE/volume: "up" or "down" changes it and
# prints it
logscript $V/volume/speakerctl.sh 'f=${ROBOT_STUB_STATE:-/tmp/robot-stub}/volume; v=$(cat "$f" 2>/dev/null || echo 5)
case "$1" in up) [ $v -lt 10 ] && v=$((v+1)) ;; down) [ $v -gt 0 ] && v=$((v-1)) ;; esac
echo $v > "$f"; echo $v'
logscript $V/wps/wps_start.sh
logscript $V/wps/wps_end.sh
# joining a wifi network: wlan0 is then associated with the network named first
logscript $R/wps/wlan.sh 'echo "$1" | sed "s/^ *\"//; s/\"\$//" > "${ROBOT_STUB_STATE:-/tmp/robot-stub}/ap"'
logscript /var/sota/goSotaSettings
# the hardware code tool: answers the code in $ROBOT_STUB_STATE/hwcode
logscript $V/sotalcc 'cat "${ROBOT_STUB_STATE:-/tmp/robot-stub}/hwcode" 2>/dev/null || echo 0123456789abcdef'
# the servo test: writes its pid, copies $ROBOT_STUB_STATE/svlog.in into svlog.txt as the servo
# log, and runs until it is sent a signal
logscript $V/app/test_from_java.sh 'echo $$ > /var/run/sotatest.pid
cat "${ROBOT_STUB_STATE:-/tmp/robot-stub}/svlog.in" >> '$V'/svlog.txt 2>/dev/null
trap "exit 0" HUP TERM
while true; do sleep 1; done'

# the factory test jar: starts the project's ServoSoundTest, with the stand-ins (lay again after a
# build for target/lib); OpenCV where the robot keeps it
JAR_DIR=$(mktemp -d)
{ echo "Main-Class: jp.galbevel.tool.ServoSoundTest"
  echo "Class-Path: $(ls -d "$ROOT"/target/classes/ "$ROOT"/target/test-classes/ "$ROOT"/target/lib/*.jar /usr/share/java/opencv.jar 2>/dev/null | sed 's#^#file://#' | tr '\n' ' ')" | fold -w 70 | sed '2,$s/^/ /'
} > "$JAR_DIR/MANIFEST.MF"
jar cfm $V/operation_test/servosoundtest.jar "$JAR_DIR/MANIFEST.MF"
rm -rf "$JAR_DIR"
mkdir -p /usr/local/share/OpenCV/java
ln -sf /usr/lib/jni/libopencv_java460.so /usr/local/share/OpenCV/java/libopencv_java460.so
# the native stand-ins (built by mvn package) where the robot's plain JVM finds them
ln -sf "$ROOT"/target/native/lib{sotacamv4l2,vad}.so /usr/local/lib/
ldconfig

[ -f /home/galbevel/sotavoice/tts.conf.def ] || echo "cacheMaxSize=32" > /home/galbevel/sotavoice/tts.conf.def
# the voice activity detection stand-in streams the wav file named here
[ -f /home/galbevel/sotavoice/vad.ini ] || echo "wav=/home/galbevel/sotavoice/voice.wav" > /home/galbevel/sotavoice/vad.ini

# placeholder sounds
python3 - "$V" "$R" <<'PY'
import sys, wave, zlib, os
V, R = sys.argv[1], sys.argv[2]
names = ["/home/galbevel/sotavoice/voice.wav"] + [V + "/volume/voice/volume%d.wav" % i for i in range(11)] + \
        [V + "/ipvoice/" + c + ".wav" for c in "0123456789abcdefghijklmnopqrstuvwxyz"] + \
        [R + "/ipvoice/" + c + ".wav" for c in "0123456789"]
names += [V + "/" + n for n in """ipvoice/dot.wav ipvoice/eth.wav ipvoice/internet_not_connected.wav
 ipvoice/ip_not_connected.wav ipvoice/isStatic.wav ipvoice/serialcode_desu.wav ipvoice/serialcode_error.wav
 ipvoice/serialcode_get.wav ipvoice/serialcode_my.wav ipvoice/serialcode.wav ipvoice/version.wav
 ipvoice/my_version_is.wav menu/End_Setting_Mode.wav menu/Description.wav menu/Ending_Setting_Mode.wav
 menu/IP_Address.wav menu/Operation_Test.wav menu/Setting_Mode.wav menu/Start_Operation_Test.wav menu/Update.wav
 menu/WPS_Connect.wav menu/app_end.wav menu/app_menu.wav menu/app_menu_select.wav menu/app_start.wav
 menu/lock_btn.wav menu/locked_btn.wav menu/qr_setting.wav menu/unlock_btn.wav
 menu/voicelicense_error_code.wav menu/voicelicense_error_noting.wav menu/voicelicense_error_over.wav
 menu/voicelicense_error_uselimit.wav menu/voicelicense_error_uselimit_recog.wav
 update/Error_Update.wav update/Ending_Update.wav update/Ending_Update2.wav update/No_Update.wav
 update/Starting_Update.wav update/b.wav update/c.wav update/d.wav update/e.wav update/f.wav
 power/ohayou.wav power/oyasumi.wav volume/vol_up.wav volume/vol_down.wav wps/connect_error.wav
 wps/connected.wav wps/wps_cancel.wav wps/qr_setting_start.wav wps/wps.wav
 operation_test/sound/start_rec_test.wav operation_test/sound/ok.wav operation_test/sound/serial_ok.wav
 operation_test/sound/serial_error.wav""".split()]
names += [R + "/" + n for n in """ipvoice/ip_not_connected.wav menu/camera_error.wav
 operation_test/sound/QR_ERROR.wav operation_test/sound/QR_OK.wav operation_test/sound/end_test.wav
 operation_test/sound/error.wav operation_test/sound/face_error.wav operation_test/sound/face_ok.wav
 operation_test/sound/start_cam_test.wav operation_test/sound/start_face_test.wav wps/connect_error.wav
 wps/connected.wav wps/friend_reg.wav wps/qr_dynamic_ip.wav wps/qr_static_ip.wav wps/qrng.wav wps/qrok.wav
 wps/reg_already.wav wps/reg_already_id.wav wps/reg_error.wav wps/reg_ok.wav wps/user_reg.wav""".split()]
for n in names:
    if os.path.exists(n):
        continue
    w = wave.open(n, "wb")
    w.setnchannels(1); w.setsampwidth(2); w.setframerate(16000)
    w.writeframes(b"\0\0" * (800 + zlib.crc32(n.encode()) % 1600))
    w.close()
PY
echo "robot files laid; stand-in settings in $STATE"
