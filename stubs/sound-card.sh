#!/bin/sh
# Stand-in for the Pi's sound card: starts Debian's pulseaudio as a system-wide daemon (it runs as
# root here, and needs no home directory that way) with a null sink and no idle exit, when none
# runs, so mpg321 plays through it in real time; clients find its socket at /var/run/pulse/native.
pactl info >/dev/null 2>&1 && exit 0
pulseaudio --system -D --disallow-exit --exit-idle-time=-1 -n --load=module-null-sink \
    --load="module-native-protocol-unix auth-anonymous=1"
