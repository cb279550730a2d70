#!/usr/bin/env bash
# Bootstrap the Android (AAR) dependency world for a plain Maven build.
#  1. resolve android-deps.xml Gradle-style (highest requested version of every group:artifact wins),
#     by iterating `dependency:tree -Dverbose` and pinning every artifact (jar- AND aar-typed keys)
#  2. download each artifact as the file its POM's <packaging> says (aar or jar), no transitives
#  3. AAR -> classes.jar installed as aar.<groupId>:<artifactId>:<version> (jar); res/ + package kept in .android/
#  4. install two pom-packaged aggregators: dev.linker.android.deps:main-deps:0 and :test-deps:0 that list the
#     flattened class path (each entry with exclusions *:*) -- pom.xml depends on those two.
# Re-run whenever android-deps.xml changes. Needs: mvn, perl, unzip.
set -euo pipefail
cd "$(dirname "$0")"
W=target/android-bootstrap; OUT=.android
DEP=org.apache.maven.plugins:maven-dependency-plugin:3.8.1
MVN="mvn -B -q -Dstyle.color=never"
rm -rf "$W" "$OUT"; mkdir -p "$W" "$OUT/res"; : > "$W/pins.txt"

gen_pom() {   # android-deps.xml with <!--PINS--> replaced by managed versions for jar and aar types
  local xml=""
  while read -r ga v; do g=${ga%%:*}; a=${ga#*:}
    for t in jar aar; do xml+="<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$t</type></dependency>"; done
  done < "$W/pins.txt"
  awk -v r="$xml" '{ if ($0 ~ /<!--PINS-->/) print r; else print }' android-deps.xml > "$W/resolve.xml"
}
echo "[bootstrap] resolving (highest version wins)"
for i in $(seq 1 40); do
  gen_pom
  rc=0; $MVN -f "$W/resolve.xml" $DEP:tree -Dverbose -DoutputFile="$PWD/$W/tree.txt" > "$W/resolve.log" 2>&1 || rc=$?
  src="$W/tree.txt"; [ $rc = 0 ] || src="$W/resolve.log"
  [ $rc = 0 ] || grep -q "version conflict\|Could not resolve version" "$W/resolve.log" || { cat "$W/resolve.log"; exit 1; }
  { cat "$W/pins.txt"; perl tools/versions.pl "$src"; } \
    | awk '{k=$2; gsub(/-/,"~",k); print $1" "k" "$2}' | sort -k1,1 -k2,2V \
    | awk '{m[$1]=$3} END{for(k in m) print k" "m[k]}' | sort > "$W/pins.new"
  if [ $rc = 0 ] && cmp -s "$W/pins.new" "$W/pins.txt"; then echo "[bootstrap] fixpoint after $i passes"; break; fi
  mv "$W/pins.new" "$W/pins.txt"
  [ $i -lt 40 ] || { echo "no fixpoint"; exit 1; }
done

# node list: "g:a scope" (strongest scope per g:a; losers of a conflict ignored)
perl -ne 'next if /omitted for conflict/; if (/([\w.-]+):([\w.-]+):(?:jar|aar|bundle|pom)(?::([\w.-]+))?:([^\s:]+):(compile|runtime|test|provided|system)/) { print "$1:$2 $5\n" }' "$W/tree.txt" \
  | grep -v '^dev\.linker:android-deps ' \
  | awk '{r=($2=="test")?1:2; if (r>s[$1]) s[$1]=r} END{for (k in s) print k" "(s[k]==2?"main":"test")}' | sort > "$W/nodes.txt"
$MVN help:evaluate -Dexpression=settings.localRepository -Doutput="$PWD/$W/repo.txt" -f "$W/resolve.xml" > /dev/null; REPO=$(cat "$W/repo.txt")
echo "[bootstrap] $(wc -l < "$W/nodes.txt") artifacts; local repo $REPO"

# fetch pom: every node with the type its own POM declares, no transitives
{ echo '<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>fetch</artifactId><version>0</version><packaging>pom</packaging><dependencies>'
  while read -r ga scope; do g=${ga%%:*}; a=${ga#*:}; v=$(awk -v k="$ga" '$1==k{print $2}' "$W/pins.txt")
    pom="$REPO/${g//.//}/$a/$v/$a-$v.pom"
    p=$(sed -n 's:.*<packaging>\s*\([^<]*\)</packaging>.*:\1:p' "$pom" | head -1); [ -n "$p" ] || p=jar
    case $p in aar) t=aar;; pom) echo "$ga $v pom $scope" >> "$W/skipped.txt"; continue;; *) t=jar;; esac
    echo "$ga $v $t $scope" >> "$W/artifacts.txt"
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$t</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done < "$W/nodes.txt"
  echo '</dependencies></project>'; } > "$W/fetch.xml"
echo "[bootstrap] downloading $(grep -c ' aar ' "$W/artifacts.txt") aars + $(grep -c ' jar ' "$W/artifacts.txt") jars"
$MVN -f "$W/fetch.xml" $DEP:resolve > "$W/fetch.log" 2>&1 || { cat "$W/fetch.log"; exit 1; }

# convert AARs, write install pom (one mvn run, one install-file execution per AAR) and the two aggregators
inst="$W/install.xml"; n=0
{ echo '<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>install</artifactId><version>0</version><packaging>pom</packaging>'
  echo "<build><plugins><plugin><groupId>org.apache.maven.plugins</groupId><artifactId>maven-install-plugin</artifactId><version>3.1.4</version><executions>"; } > "$inst"
for s in main test; do echo "<project xmlns=\"http://maven.apache.org/POM/4.0.0\"><modelVersion>4.0.0</modelVersion><groupId>dev.linker.android.deps</groupId><artifactId>$s-deps</artifactId><version>0</version><packaging>pom</packaging><dependencies>" > "$W/$s-deps.pom"; done
: > "$OUT/packages.txt"; : > "$OUT/res-dirs.txt"; : > "$OUT/manifests.txt"
excl='<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>'
while read -r ga v t scope; do g=${ga%%:*}; a=${ga#*:}; f="$REPO/${g//.//}/$a/$v/$a-$v.$t"
  if [ $t = jar ]; then
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version>$excl</dependency>" >> "$W/$scope-deps.pom"; continue
  fi
  x="$W/aar/$g/$a"; mkdir -p "$x"; unzip -q -o "$f" -d "$x" 2>/dev/null || true
  if [ -f "$x/classes.jar" ]; then n=$((n+1))
    echo "<execution><id>i$n</id><phase>validate</phase><goals><goal>install-file</goal></goals><configuration><file>\${basedir}/aar/$g/$a/classes.jar</file><groupId>aar.$g</groupId><artifactId>$a</artifactId><version>$v</version><packaging>jar</packaging><generatePom>true</generatePom></configuration></execution>" >> "$inst"
    echo "<dependency><groupId>aar.$g</groupId><artifactId>$a</artifactId><version>$v</version>$excl</dependency>" >> "$W/$scope-deps.pom"
  fi
  for lj in "$x"/libs/*.jar; do [ -e "$lj" ] || continue; n=$((n+1)); la="$a-libs-$(basename "$lj" .jar)"   # e.g. emoji2's libs/repackaged.jar
    echo "<execution><id>i$n</id><phase>validate</phase><goals><goal>install-file</goal></goals><configuration><file>\${basedir}/aar/$g/$a/libs/$(basename "$lj")</file><groupId>aar.$g</groupId><artifactId>$la</artifactId><version>$v</version><packaging>jar</packaging><generatePom>true</generatePom></configuration></execution>" >> "$inst"
    echo "<dependency><groupId>aar.$g</groupId><artifactId>$la</artifactId><version>$v</version>$excl</dependency>" >> "$W/$scope-deps.pom"
  done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" 2>/dev/null | head -1)
  if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
    cp -r "$x/res" "$OUT/res/$g-$a"; echo "$scope $OUT/res/$g-$a" >> "$OUT/res-dirs.txt"
    # make AAR res digestible for Debian's aapt 1 + API 29 framework-res.apk:
    find "$OUT/res/$g-$a" -maxdepth 1 -type d -regex '.*-v\(3[1-9]\|[4-9][0-9]\)' ! -name 'layout-*' -exec rm -rf {} +   # API 31+ configs use unknown android: attrs (glance's layout-v31/v33 don't)
    find "$OUT/res/$g-$a" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<id name="([^"]+)">[[:space:]]*</id>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +   # aapt1: no <id> tag; lStar is API 31
    [ -n "$pkg" ] && echo "$scope $pkg" >> "$OUT/packages.txt"
  fi
  if [ -f "$x/AndroidManifest.xml" ] && grep -q '<application' "$x/AndroidManifest.xml"; then
    mkdir -p "$OUT/manifests"; cp "$x/AndroidManifest.xml" "$OUT/manifests/$g-$a.xml"; echo "$scope $OUT/manifests/$g-$a.xml" >> "$OUT/manifests.txt"
  fi
done < "$W/artifacts.txt"
for s in main test; do echo '</dependencies></project>' >> "$W/$s-deps.pom"
  n=$((n+1)); echo "<execution><id>i$n</id><phase>validate</phase><goals><goal>install-file</goal></goals><configuration><file>\${basedir}/$s-deps.pom</file><pomFile>\${basedir}/$s-deps.pom</pomFile></configuration></execution>" >> "$inst"; done
echo '</executions></plugin></plugins></build></project>' >> "$inst"
echo "[bootstrap] installing $n artifacts"
$MVN -f "$inst" validate > "$W/install.log" 2>&1 || { cat "$W/install.log"; exit 1; }
echo "[bootstrap] done: $(grep -c . "$OUT/res-dirs.txt") resource dirs, packages: $(cut -d' ' -f2 "$OUT/packages.txt" | sort -u | wc -l)"
