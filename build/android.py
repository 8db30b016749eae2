#!/usr/bin/env python3
"""Android build steps that Maven has no plugin for here.

  android.py unpack DEPS_TARGET   unzip each AAR of the libs module: classes into DEPS_TARGET/classes,
                                  res and manifest into DEPS_TARGET/aar/<name>/ (test-only AARs'
                                  classes into DEPS_TARGET/test-classes-aar)
  android.py aapt ROOT APP_TARGET make the resource table (APP_TARGET/res.ap_) and every R with Debian's
                                  aapt, the assets (APP_TARGET/assets: src/main/assets and the As-App
                                  template linked from src/main/astemplate) and Robolectric's
                                  test_config.properties
  android.py sources ROOT APP_TARGET
                                  lay the compile set: src/main/java less the files listed in
                                  build/not-compiled.txt, as links under APP_TARGET/app-src
"""
import os, re, shutil, subprocess, sys, zipfile

TEST_ONLY = ('monitor-',)
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'


def unpack(target):
    aars = os.path.join(target, 'aar-files')
    classes = os.path.join(target, 'classes')
    test_classes = os.path.join(target, 'test-classes-aar')
    out = os.path.join(target, 'aar')
    shutil.rmtree(out, ignore_errors=True)
    for name in sorted(os.listdir(aars)):
        if not name.endswith('.aar'):
            continue
        stem = name[:-4]
        dest = test_classes if stem.startswith(TEST_ONLY) else classes
        with zipfile.ZipFile(os.path.join(aars, name)) as z:
            for entry in z.namelist():
                if entry == 'classes.jar' or (entry.startswith('libs/') and entry.endswith('.jar')):
                    extract_jar(z.read(entry), dest)
                elif entry.startswith('res/') and not entry.endswith('/'):
                    path = os.path.join(out, stem, entry)
                    os.makedirs(os.path.dirname(path), exist_ok=True)
                    data = z.read(entry)
                    if entry.startswith('res/values') and entry.endswith('.xml'):
                        data = fix_values(data.decode('utf-8')).encode('utf-8')
                    with open(path, 'wb') as f:
                        f.write(data)
                elif entry == 'AndroidManifest.xml':
                    os.makedirs(os.path.join(out, stem), exist_ok=True)
                    with open(os.path.join(out, stem, entry), 'wb') as f:
                        f.write(z.read(entry))


def extract_jar(data, dest):
    import io
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for entry in jar.namelist():
            if entry.endswith('/') or entry.upper().startswith('META-INF/MANIFEST'):
                continue
            path = os.path.join(dest, entry)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, 'wb') as f:
                f.write(jar.read(entry))


def fix_values(text):
    # Debian's aapt reads neither a bare <id name=".."/> nor framework attrs newer than its
    # framework-res (API 29), such as android:lStar.
    text = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<attr\s+name="android:lStar"\s*/>', r'<attr format="float" name="android_lStar"/>', text)
    text = re.sub(r'<item\s+name="android:lStar">[^<]*</item>', '', text)
    return text


def aar_dirs(root):
    base = os.path.join(root, 'deps', 'target', 'aar')
    return [os.path.join(base, d) for d in sorted(os.listdir(base))]


def package_of(manifest):
    m = re.search(r'package="([^"]+)"', open(manifest, encoding='utf-8').read())
    return m.group(1) if m else None


def aapt(root, target):
    gen = os.path.join(target, 'generated-sources', 'r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    manifest = os.path.join(root, 'src', 'main', 'AndroidManifest.xml')
    args = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id',
            '-M', manifest, '-S', os.path.join(root, 'src', 'main', 'res')]
    packages = ['com.bralavan.screenreader']
    for d in aar_dirs(root):
        if os.path.isdir(os.path.join(d, 'res')):
            args += ['-S', os.path.join(d, 'res')]
        m = os.path.join(d, 'AndroidManifest.xml')
        if os.path.exists(m):
            p = package_of(m)
            if p and p not in packages:
                packages.append(p)
    assets = os.path.join(target, 'assets')
    shutil.rmtree(assets, ignore_errors=True)
    shutil.copytree(os.path.join(root, 'src', 'main', 'assets'), assets)
    # The As-App template (AsApps.TEMPLATE_ASSET): its manifest alone, linked as the app's is.
    subprocess.run(['aapt', 'package', '-f', '-M', os.path.join(root, 'src', 'main', 'astemplate', 'AndroidManifest.xml'),
                    '-I', FRAMEWORK, '-F', os.path.join(assets, 'asapp_template.apk')], check=True)
    args += ['-A', assets]
    res_apk = os.path.join(target, 'res.ap_')
    args += ['--extra-packages', ':'.join(packages), '-I', FRAMEWORK, '-J', gen, '-F', res_apk]
    r = subprocess.run(args, capture_output=True, text=True)
    sys.stdout.write(r.stdout)
    sys.stderr.write(r.stderr)
    if r.returncode:
        sys.exit(r.returncode)
    conf = os.path.join(target, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(conf, exist_ok=True)
    lines = ['android_merged_manifest=' + manifest, 'android_resource_apk=' + res_apk,
             'android_custom_package=com.privarix.app', 'android_merged_assets=' + assets]
    with open(os.path.join(conf, 'test_config.properties'), 'w') as f:
        f.write('\n'.join(lines) + '\n')


def sources(root, target):
    src = os.path.join(root, 'src', 'main', 'java')
    listed = os.path.join(root, 'build', 'not-compiled.txt')
    left_out = set()
    for line in open(listed, encoding='utf-8'):
        line = line.split('#')[0].strip()
        if line:
            left_out.add(line)
    out = os.path.join(target, 'app-src')
    shutil.rmtree(out, ignore_errors=True)
    seen = set()
    for dirpath, _, files in os.walk(src):
        for name in files:
            path = os.path.join(dirpath, name)
            rel = os.path.relpath(path, src)
            seen.add(rel)
            if rel in left_out or not name.endswith(('.kt', '.java')):
                continue
            link = os.path.join(out, rel)
            os.makedirs(os.path.dirname(link), exist_ok=True)
            os.symlink(path, link)
    stale = sorted(left_out - seen)
    if stale:
        sys.exit('build/not-compiled.txt names files that are gone: ' + ', '.join(stale))


if __name__ == '__main__':
    cmd = sys.argv[1]
    if cmd == 'unpack':
        unpack(sys.argv[2])
    elif cmd == 'aapt':
        aapt(sys.argv[2], sys.argv[3])
    elif cmd == 'sources':
        sources(sys.argv[2], sys.argv[3])
    else:
        sys.exit(__doc__)
