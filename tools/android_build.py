#!/usr/bin/env python3
"""Android build step that Maven has no plugin for (run by exec-maven-plugin at generate-sources).

1. Unpacks the AARs that maven-dependency-plugin copied into target/aar/ and puts their classes
   (classes.jar, libs/*.jar) into target/classes (main) or target/test-classes (test only).
2. Copies the libraries' res dirs, rewritten so that Debian's aapt 1 links them (see
   ../shared/ANDROID-BUILD.md), and links them with src/main/res, the manifest and the assets into
   target/resources.ap_, the resource package that Robolectric loads.
3. Writes R.java for every library package into target/generated-sources/r (the app's own R is
   src/main/java/pl/jalvirel/kioskapp/R.java, whose ids res/values/public.xml pins) and
   com/android/tools/test_config.properties, which points Robolectric at the package.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, 'target')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP_PACKAGE = 'pl.jalvirel.kioskapp'
# core reads R.styleable.ColorStateListItem_android_lStar, an API 31 attribute that aapt 1 lacks:
# the styleable gets an attribute of its own that no XML sets, renamed back in R.java.
LSTAR_STAND_IN = 'kioskLStarStandIn'


def unpack(aar_dir, classes_dir, skip=()):
    """Unzips each AAR once and extracts its jars into classes_dir; returns the unpacked dirs."""
    out = []
    if not os.path.isdir(aar_dir):
        return out
    for name in sorted(os.listdir(aar_dir)):
        if not name.endswith('.aar') or name in skip:
            continue
        dest = os.path.join(TARGET, 'aar-unpacked', name[:-4])
        stamp = os.path.join(dest, '.done')
        if not os.path.exists(stamp):
            shutil.rmtree(dest, ignore_errors=True)
            with zipfile.ZipFile(os.path.join(aar_dir, name)) as z:
                z.extractall(dest)
            jars = [os.path.join(dest, 'classes.jar')]
            libs = os.path.join(dest, 'libs')
            if os.path.isdir(libs):
                jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith('.jar')]
            for jar in jars:
                if os.path.exists(jar):
                    with zipfile.ZipFile(jar) as z:
                        for entry in z.namelist():
                            if entry.endswith('/') or entry.startswith('META-INF/') and \
                                    entry.endswith(('.SF', '.RSA', '.DSA')):
                                continue
                            z.extract(entry, classes_dir)
            open(stamp, 'w').close()
        out.append(dest)
    return out


def manifest_package(lib):
    path = os.path.join(lib, 'AndroidManifest.xml')
    if not os.path.exists(path):
        return None
    m = re.search(r'package="([^"]+)"', open(path, encoding='utf-8').read())
    return m.group(1) if m else None


def qualifier_too_new(dirname):
    m = re.search(r'-v(\d+)(-|$)', dirname)
    return bool(m) and int(m.group(1)) >= 30


def collect_macros(libs):
    macros = {}
    for lib in libs:
        values = os.path.join(lib, 'res', 'values')
        if not os.path.isdir(values):
            continue
        for f in os.listdir(values):
            text = open(os.path.join(values, f), encoding='utf-8').read()
            for name, value in re.findall(r'<macro name="([^"]+)">(.*?)</macro>', text, re.S):
                macros[name] = value.strip()
    return macros


def rewrite_values(text, macros):
    text = re.sub(r'<!--.*?-->', '', text, flags=re.S)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'\s*<macro name="[^"]+">.*?</macro>', '', text, flags=re.S)
    text = re.sub(r'<dimen name="([^"]+)">\s*(-?[\d.]+%)\s*</dimen>',
                  r'<item type="dimen" name="\1" format="fraction">\2</item>', text)

    def styleable(m):
        body, seen, kept = m.group(2), set(), []
        for attr in re.findall(r'<attr\b[^>]*?/>|<attr\b[^>]*>.*?</attr>', body, re.S):
            name = re.search(r'name="([^"]+)"', attr).group(1)
            if name == 'android:lStar':
                attr, name = '<attr name="%s" format="float"/>' % LSTAR_STAND_IN, LSTAR_STAND_IN
            elif name.startswith('android:'):
                attr = re.sub(r'\s+format="[^"]*"', '', attr)
            if name not in seen:
                seen.add(name)
                kept.append(attr)
        return m.group(1) + '\n'.join(kept) + m.group(3)

    text = re.sub(r'(<declare-styleable\b[^>]*>)(.*?)(</declare-styleable>)', styleable, text,
                  flags=re.S)
    return expand_macros(text, macros)


def expand_macros(text, macros):
    for _ in range(5):
        new = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros.get(m.group(1), m.group(0)), text)
        if new == text:
            break
        text = new
    return text


def rewrite_res(lib, dest, macros):
    src = os.path.join(lib, 'res')
    for d in sorted(os.listdir(src)):
        if qualifier_too_new(d):
            continue
        os.makedirs(os.path.join(dest, d), exist_ok=True)
        for f in os.listdir(os.path.join(src, d)):
            path = os.path.join(src, d, f)
            out = os.path.join(dest, d, f)
            if not f.endswith('.xml'):
                shutil.copyfile(path, out)
                continue
            text = open(path, encoding='utf-8').read()
            if d.startswith('values'):
                text = rewrite_values(text, macros)
            else:
                text = expand_macros(text, macros)
                text = re.sub(r'\s+android:lStar="[^"]*"', '', text)
                if d.startswith('layout'):
                    text = text.replace('"@id/', '"@+id/')
            open(out, 'w', encoding='utf-8').write(text)


def main():
    main_libs = unpack(os.path.join(TARGET, 'aar', 'main'), os.path.join(TARGET, 'classes'))
    main_names = set(os.listdir(os.path.join(TARGET, 'aar', 'main')))
    test_classes = os.path.join(TARGET, 'test-classes')
    os.makedirs(test_classes, exist_ok=True)
    test_libs = unpack(os.path.join(TARGET, 'aar', 'all'), test_classes, skip=main_names)

    libs = [lib for lib in main_libs + test_libs if os.path.isdir(os.path.join(lib, 'res'))]
    packages = sorted({p for p in (manifest_package(lib) for lib in main_libs + test_libs)
                       if p and p != APP_PACKAGE})
    res_root = os.path.join(TARGET, 'res-libs')
    shutil.rmtree(res_root, ignore_errors=True)
    macros = collect_macros(libs)
    res_dirs = []
    for lib in libs:
        dest = os.path.join(res_root, os.path.basename(lib))
        rewrite_res(lib, dest, macros)
        if os.path.isdir(dest):
            res_dirs.append(dest)

    gen = os.path.join(TARGET, 'generated-sources', 'r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    apk = os.path.join(TARGET, 'resources.ap_')
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id',
           '-J', gen, '-M', os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml'),
           '-I', FRAMEWORK, '-F', apk, '--extra-packages', ':'.join(packages),
           '-S', os.path.join(ROOT, 'src', 'main', 'res')]
    for d in res_dirs:
        cmd += ['-S', d]
    assets = os.path.join(ROOT, 'src', 'main', 'assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    result = subprocess.run(cmd, capture_output=True, text=True)
    if result.returncode != 0:
        sys.stderr.write(result.stdout + result.stderr)
        sys.exit('aapt failed')

    # The app's R is the source one; each library R gets core's lStar field back.
    os.remove(os.path.join(gen, *APP_PACKAGE.split('.'), 'R.java'))
    for dirpath, _, files in os.walk(gen):
        for f in files:
            path = os.path.join(dirpath, f)
            text = open(path, encoding='utf-8').read()
            open(path, 'w', encoding='utf-8').write(
                text.replace('ColorStateListItem_' + LSTAR_STAND_IN, 'ColorStateListItem_android_lStar'))

    config = os.path.join(test_classes, 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\n' % os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml'))
        f.write('android_resource_apk=%s\n' % apk)
        f.write('android_custom_package=%s\n' % APP_PACKAGE)


if __name__ == '__main__':
    main()
