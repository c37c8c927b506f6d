#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that Maven resolved (their classes go to the
# class path), compiles the app's resources with theirs by Debian's aapt (R for the app and each
# library package), and writes the config from which Robolectric reads the manifest and resources.
set -euo pipefail
target=target
aars=$target/aar/unpacked
rm -rf "$aars"
mkdir -p "$aars" $target/classes $target/test-classes/com/android/tools $target/generated-sources/r

unpack() { # the AAR, the folder its classes go to
  local dir=$aars/$(basename "$1" .aar)
  unzip -qo "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
  done
  echo "$dir"
}

res=() packages=()
IFS=: read -ra main_aars < $target/aar/main.txt || true
for aar in "${main_aars[@]}"; do
  dir=$(unpack "$aar" $target/classes)
  if [ -d "$dir/res" ]; then
    # aapt v1 reads no short <id name="..."/> tag in values.
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
IFS=: read -ra test_aars < $target/aar/test.txt || true
for aar in "${test_aars[@]}"; do
  case ":${main_aars[*]}:" in *"$aar"*) ;; *) unpack "$aar" $target/test-classes > /dev/null ;; esac
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $target/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $target/resources.ap_

cat > $target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=mobi.brivazo.dnschanger.rs
PROPS
