#!/usr/bin/env bash
# Run by pom.xml (generate-sources): puts each AAR's classes into target/classes and links
# src/main/res with the AARs' res through Debian's aapt into R (compiled into target/classes)
# and target/resources.ap_, which Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/target"
mkdir -p aar classes r lstar/res/values
res=() packages=()
for aar in aars/*.aar; do
  dir=aar/$(basename "$aar" .aar)
  if [ ! -d "$dir" ]; then
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d classes
    done
    # Debian's aapt rejects <id name="x"/>; the same id as an item passes.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} + 2>/dev/null || true
  fi
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

# framework-res.apk is API 29; the AARs use android:lStar (API 31), declared here with its SDK 35 id.
cat > lstar/AndroidManifest.xml <<'EOF'
<manifest package="android"/>
EOF
cat > lstar/res/values/attrs.xml <<'EOF'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
aapt package -f -x -M lstar/AndroidManifest.xml -S lstar/res -F lstar.apk

aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -I lstar.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J r -F resources.ap_ 2> aapt.log || { cat aapt.log; exit 1; }
javac -nowarn -d classes $(find r -name R.java)
