#!/usr/bin/env bash
# Makes the music folder the MinimServer stand-in serves: Artist/Album/NN Title.flac, short sox tones
# (mono, 22.05 kHz) tagged with flac; a folder.png cover and a .txt note beside each track for one album,
# .lrc synced lyrics beside two tracks. Usage: stubs/make-media.sh <dir>  (e.g. target/stub-media; rerunnable)
set -euo pipefail
[ $# -eq 1 ] || { echo "usage: $0 <dir>" >&2; exit 2; }
if ! command -v sox >/dev/null || ! command -v flac >/dev/null || ! command -v metaflac >/dev/null; then
  apt-get install -y sox flac >/dev/null
fi
OUT=$1
mkdir -p "$OUT"
TMP=$(mktemp -d); trap 'rm -rf "$TMP"' EXIT

# track <albumartist> <album> <year> <genre> <disc> <no> <title> <seconds> <synth> [NAME=VALUE extra tags...]
track() {
  local aa=$1 album=$2 year=$3 genre=$4 disc=$5 no=$6 title=$7 secs=$8 synth=$9; shift 9
  local dir="$OUT/$aa/$album" base
  base=$(printf '%02d %s' "$no" "$title"); [ "$disc" = 1 ] || base="$disc-$base"
  mkdir -p "$dir"
  # shellcheck disable=SC2086
  sox -n -r 22050 -c 1 -b 16 "$TMP/t.wav" synth "$secs" $synth vol 0.4 fade 0.05 "$secs" 0.2
  local tags=(-T "TITLE=$title" -T "ALBUMARTIST=$aa" -T "ALBUM=$album" -T "DATE=$year" -T "GENRE=$genre"
              -T "TRACKNUMBER=$no" -T "DISCNUMBER=$disc")
  local artist_given=no t
  for t in "$@"; do tags+=(-T "$t"); [[ $t == ARTIST=* ]] && artist_given=yes; done
  [ $artist_given = yes ] || tags+=(-T "ARTIST=$aa")
  flac -s -f --best "${tags[@]}" -o "$dir/$base.flac" "$TMP/t.wav"
  LAST="$dir/$base"
}

track "Aurora Tones" "Morning Light" 2019 Ambient 1 1 "Sunrise" 4 "sine 440"
sox "$TMP/t.wav" -n spectrogram -x 256 -y 257 -r -o "${LAST%/*}/folder.png" # album art: the tone's spectrogram
cat > "$LAST.lrc" <<'LRC'
[ti:Sunrise]
[ar:Aurora Tones]
[al:Morning Light]
[00:00.00]First light on the hill
[00:01.20]The valley wakes below
[00:02.40]A long note holds the morning
[00:03.50]And lets it go
LRC
echo "Sunrise opens Morning Light: one held A, recorded at dawn." > "$LAST.txt"
track "Aurora Tones" "Morning Light" 2019 Ambient 1 2 "Dew" 3 "sine 523.25" "COMMENT=Recorded in one take."
echo "Dew answers Sunrise a third higher." > "$LAST.txt"
track "Aurora Tones" "Morning Light" 2019 Ambient 1 3 "Été Haze" 5 "sine 329.63 sine 392"
echo "Été Haze closes the album with two tones beating slowly." > "$LAST.txt"

track "Aurora Tones" "Night Drive" 2021 Electronic 1 1 "Neon Road" 3 "square 220" "ARTIST=Aurora Tones feat. Echo"
track "Aurora Tones" "Night Drive" 2021 Electronic 2 1 "Last Exit" 2 "sawtooth 110"

track "The Sine Waves" "Pure Frequencies" 2015 Electronic 1 1 "A440" 2 "sine 440"
cat > "$LAST.lrc" <<'LRC'
[ar:The Sine Waves]
[ti:A440]
[00:00.10]Concert pitch
[00:01.00]Four hundred and forty
[00:01.60]Hold it steady
LRC
track "The Sine Waves" "Pure Frequencies" 2015 Electronic 1 2 "Octave Up" 3 "sine 880" "COMMENT=Twice the frequency of A440."

track 'Delta "Q" Quartet' "Blue Hour" 2008 Jazz 1 1 "Round Midnight Sine" 4 "sine 261.63" "GENRE=Blues"
track 'Delta "Q" Quartet' "Blue Hour" 2008 Jazz 1 2 "Sawtooth Swing" 3 "sawtooth 196" "COMMENT=Brushes on the snare."

echo "Made $(find "$OUT" -name '*.flac' | wc -l) tracks in $OUT"
