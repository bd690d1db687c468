#!/usr/bin/env python3
"""Android part of the Maven build (run by exec-maven-plugin at generate-sources).

Unpacks the AARs that maven-dependency-plugin copied to target/aars and target/test-aars, puts their
classes on the class path (target/classes, target/test-classes), makes their resources readable by
Debian's aapt (aapt1), links the app's resources with them into target/resources.ap_, writes the
libraries' R classes to target/generated-sources/aapt (the app's own R.java is the committed one)
and points Robolectric at the linked resources.

Usage: android.py <framework-res.apk>
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK = sys.argv[1]
TARGET = os.path.abspath("target")
MANIFEST = os.path.abspath("src/main/AndroidManifest.xml")
APP_RES = os.path.abspath("src/main/res")
GEN = os.path.join(TARGET, "generated-sources", "aapt")
APP_R = os.path.join(GEN, "com", "quanetro", "appointmentmanager", "R.java")


def unpack(aar, into, classes):
    """Unzips an AAR into its own folder and its classes.jar (and libs/*.jar) into classes."""
    with zipfile.ZipFile(aar) as z:
        z.extractall(into)
    for jar in [os.path.join(into, "classes.jar")] + glob.glob(os.path.join(into, "libs", "*.jar")):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes, [n for n in z.namelist() if not n.startswith("META-INF/")])


def api_level(folder):
    m = re.search(r"-v(\d+)$", folder)
    return int(m.group(1)) if m else 0


def rewrite_res(res):
    """Rewrites a library's resources into the forms that aapt1 (framework API 29) accepts."""
    for folder in os.listdir(res):
        if api_level(folder) >= 31:
            shutil.rmtree(os.path.join(res, folder))
    macros = {}
    files = glob.glob(os.path.join(res, "*", "*.xml"))
    for path in files:
        with open(path, encoding="utf-8") as f:
            text = f.read()
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text):
            macros[name] = value
    for path in files:
        with open(path, encoding="utf-8") as f:
            text = f.read()
        new = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
        new = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], new)
        new = re.sub(r"<id name=", '<item type="id" name=', new)
        new = new.replace('="@id/', '="@+id/')
        new = re.sub(r'<attr format="[^"]*" (name="android:)', r"<attr \1", new)
        new = re.sub(r'(<attr name="android:\w+")\s+format="[^"]*"', r"\1", new)
        new = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                     r'<item type="dimen" format="fraction" name="\1">\2</item>', new)
        if new != text:
            with open(path, "w", encoding="utf-8") as f:
                f.write(new)


def lstar_package():
    """A tiny package "android" that declares API 31's attr lStar (used by androidx.core)."""
    root = os.path.join(TARGET, "lstar")
    os.makedirs(os.path.join(root, "res", "values"), exist_ok=True)
    with open(os.path.join(root, "AndroidManifest.xml"), "w") as f:
        f.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    with open(os.path.join(root, "res", "values", "lstar.xml"), "w") as f:
        f.write('<resources>\n  <attr name="lStar" format="float"/>\n'
                '  <public type="attr" name="lStar" id="0x01010647"/>\n</resources>\n')
    apk = os.path.join(root, "lstar.apk")
    subprocess.run(["aapt", "package", "-f", "-x", "-M", os.path.join(root, "AndroidManifest.xml"),
                    "-S", os.path.join(root, "res"), "-I", FRAMEWORK, "-F", apk], check=True)
    return apk


def main():
    shutil.rmtree(os.path.join(TARGET, "aar"), ignore_errors=True)
    libraries = []
    for aar in sorted(glob.glob(os.path.join(TARGET, "aars", "*.aar"))):
        into = os.path.join(TARGET, "aar", os.path.basename(aar)[:-4])
        unpack(aar, into, os.path.join(TARGET, "classes"))
        if os.path.isdir(os.path.join(into, "res")):
            rewrite_res(os.path.join(into, "res"))
            with open(os.path.join(into, "AndroidManifest.xml"), encoding="utf-8") as f:
                package = re.search(r'package="([^"]+)"', f.read()).group(1)
            libraries.append((os.path.join(into, "res"), package))
    for aar in sorted(glob.glob(os.path.join(TARGET, "test-aars", "*.aar"))):
        unpack(aar, os.path.join(TARGET, "aar", os.path.basename(aar)[:-4]),
               os.path.join(TARGET, "test-classes"))

    os.makedirs(GEN, exist_ok=True)
    apk = os.path.join(TARGET, "resources.ap_")
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
               "-M", MANIFEST, "-I", FRAMEWORK, "-I", lstar_package(), "-S", APP_RES]
    for res, _ in libraries:
        command += ["-S", res]
    command += ["-J", GEN, "-F", apk,
                "--extra-packages", ":".join(sorted({p for _, p in libraries}))]
    link = subprocess.run(command, capture_output=True, text=True)
    # aapt1 warns for every use of the lStar attr beyond API 29's attr table; those lines are noise.
    print("\n".join(line for line in (link.stdout + link.stderr).splitlines()
                    if "entryCount" not in line and "entry count" not in line))
    if link.returncode != 0:
        sys.exit(link.returncode)
    os.remove(APP_R)

    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_resource_apk=%s\nandroid_merged_manifest=%s\n" % (apk, MANIFEST))


main()
