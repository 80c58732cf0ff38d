#!/usr/bin/env bash
# Stand-in for the player's sound device: PulseAudio with a null sink (it consumes audio in real time),
# reached by Java Sound through ALSA's pulse plugin. Installs Debian's packages when missing.
set -eu
if ! command -v pulseaudio >/dev/null || [ ! -e /usr/share/alsa/alsa.conf.d/50-pulseaudio.conf ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq pulseaudio libasound2-plugins >/dev/null
fi
if ! pactl info >/dev/null 2>&1; then
  pulseaudio -D -n --exit-idle-time=-1 --load=module-native-protocol-unix --load="module-null-sink sink_name=arda"
  for _ in $(seq 50); do pactl info >/dev/null 2>&1 && break; sleep 0.1; done
fi
pactl list short sinks | grep -q . || pactl load-module module-null-sink sink_name=arda >/dev/null
echo "sound device: $(pactl info | grep 'Default Sink')"
