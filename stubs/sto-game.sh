#!/usr/bin/env bash
# Stand-in for the Star Trek Online game client, which is not here: it plays
# the combat lines of sample-combat.txt (beside it) into the log file it is
# given, as the game appends them, each stamped with the current local time,
# a fraction of a second apart.
# Usage: bash stubs/sto-game.sh LOGFILE
set -eu
log=${1:?usage: sto-game.sh LOGFILE}
while IFS= read -r fields; do
  printf '%s::%s\r\n' "$(date +%y:%m:%d:%H:%M:%S.%1N)" "$fields" >> "$log"
  sleep 0.3
done < "$(dirname "$0")/sample-combat.txt"
