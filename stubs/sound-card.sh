#!/bin/sh
# Stand-in for the Pi's sound card: starts Debian's pulseaudio as a daemon with a null sink and no
# idle exit, when none runs, so mpg321 plays through it in real time.
pactl info >/dev/null 2>&1 && exit 0
pulseaudio -D --exit-idle-time=-1 -n --load=module-null-sink --load=module-native-protocol-unix
