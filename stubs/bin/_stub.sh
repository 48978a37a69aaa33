# Shared part of the robot OS stand-ins in stubs/bin (sourced by each command): every call is
# appended to $ROBOT_STUB_STATE/commands.log; the settings of a run are files in that folder.
STATE=${ROBOT_STUB_STATE:-/tmp/robot-stub}
STUBS=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$STATE"
echo "$(basename "$0") $*" >> "$STATE/commands.log"
