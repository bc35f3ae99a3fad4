# Unpacks the AARs that maven-dependency-plugin copied to target/aar (main ones into
# target/classes, test ones into target/test-classes) and makes R and target/resources.ap_ with aapt.
set -e
cd target
mkdir -p classes test-classes generated-sources/r
res=() packages=()
for kind in main test; do
    out=$([ $kind = main ] && echo classes || echo test-classes)
    for aar in aar/$kind/*.aar; do
        [ $kind = test ] && [ -f aar/main/$(basename "$aar") ] && continue
        dir=${aar%.aar}
        rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf ../$(basename "$aar"))
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && (cd $out && jar xf ../"$jar")
        done
        [ $kind = main ] || continue
        [ -d "$dir/res" ] && res+=(-S "$dir/res")
        packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1))
    done
done
aapt package -f -m -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J generated-sources/r -F resources.ap_
