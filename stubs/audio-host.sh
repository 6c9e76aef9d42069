#!/bin/sh
# Stand-in for the album's audio host, which can't be had here: Python's own HTTP server serves
# the short silent tracks in stubs/audio-host/ at http://localhost:8765/, where the app's track
# arrays (src/main/res/values/arrays.xml) point. Python gives .wav files an audio content type.
cd "$(dirname "$0")/audio-host" && exec python3 -m http.server 8765 --bind localhost
