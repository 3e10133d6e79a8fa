#!/usr/bin/env python3
"""The Android part of the build, run by Maven (exec) after the AARs are copied to <target>/aar:
- unpacks them;
- copies each AAR's res, rewriting what Debian's aapt (v1) can't read (AAPT2-only syntax, API 30+ folders);
- links the app's manifest, res and assets with them into one resource package (<target>/resources.ap_)
  and generates R for the app and every library package (<target>/generated-sources/r);
- puts the AARs' classes on the class path (unpacked into <target>/classes);
- writes com/android/tools/test_config.properties for Robolectric (binary resources);
- makes the stand-in server's certificate with keytool (<target>/stub-keystore.p12, stub-truststore.p12).
Usage: android.py <target> <framework-res.apk>"""
import glob, os, re, shutil, subprocess, sys, zipfile

target, framework = os.path.abspath(sys.argv[1]), sys.argv[2]
root = os.getcwd()
aars = []
for a in sorted(glob.glob(os.path.join(target, 'aar', '*.aar'))):
    d = a[:-4]
    if not os.path.isdir(d):
        with zipfile.ZipFile(a) as z:
            z.extractall(d)
    aars.append(d)

# 1. library res, rewritten for aapt v1
libres = os.path.join(target, 'aar-res')
shutil.rmtree(libres, ignore_errors=True)
packages, resdirs, macros = [], [], {}
for d in aars:
    m = re.search(r'package="([^"]+)"', open(os.path.join(d, 'AndroidManifest.xml'), encoding='utf-8').read())
    r = os.path.join(d, 'res')
    if m and os.path.isdir(r) and os.listdir(r):
        packages.append(m.group(1))
        resdirs.append(shutil.copytree(r, os.path.join(libres, os.path.basename(d))))
for d in resdirs:
    for q in os.listdir(d):
        v = re.search(r'-v(\d+)$', q)
        if v and int(v.group(1)) > 29:
            shutil.rmtree(os.path.join(d, q))
xmls = [os.path.join(p, f) for d in resdirs for p, _, fs in os.walk(d) for f in fs if f.endswith('.xml')]
for p in xmls:
    for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', open(p, encoding='utf-8').read()):
        macros[m.group(1)] = m.group(2).strip()
for p in xmls:
    s = o = open(p, encoding='utf-8').read()
    s = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
    s = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', s)
    s = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>', r'<item name="\1" type="dimen" format="fraction">\2</item>', s)
    s = re.sub(r'<attr name="android:lStar"\s*/>', '', s)
    if os.sep + 'layout' in p:
        s = s.replace('"@id/', '"@+id/')
    s = re.sub(r'<macro name="[^"]+">[^<]*</macro>\s*', '', s)
    s = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros.get(m.group(1), m.group(0)), s)
    if s != o:
        open(p, 'w', encoding='utf-8').write(s)

# 2. aapt: one resource package and the R classes
gen = os.path.join(target, 'generated-sources', 'r')
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
apk = os.path.join(target, 'resources.ap_')
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', 'src/main/AndroidManifest.xml',
       '-I', framework, '-J', gen, '-F', apk, '-A', 'src/main/assets', '-S', 'src/main/res']
for d in resdirs:
    cmd += ['-S', d]
cmd += ['--extra-packages', ':'.join(sorted(set(packages)))]
subprocess.run(cmd, check=True)

# core reads ColorStateListItem_android_lStar, an API 31 attribute that framework-res 29 lacks: add it by hand,
# keeping the styleable's ids sorted and its indexes in step
LSTAR = 0x01010647
core_r = os.path.join(gen, 'androidx', 'core', 'R.java')
s = open(core_r, encoding='utf-8').read()
m = re.search(r'ColorStateListItem = \{([^}]*)\}', s)
old = [int(x.strip(), 16) for x in m.group(1).split(',')]
new = sorted(old + [LSTAR])
s = s[:m.start(1)] + ', '.join('0x%08x' % x for x in new) + s[m.end(1):]
s = re.sub(r'(ColorStateListItem_\w+)\s*=\s*(\d+);', lambda f: '%s = %d;' % (f.group(1), new.index(old[int(f.group(2))])), s)
s = s.replace('public static final int ColorStateListItem_alpha',
              'public static final int ColorStateListItem_android_lStar = %d;\n        public static final int ColorStateListItem_alpha' % new.index(LSTAR), 1)
open(core_r, 'w', encoding='utf-8').write(s)

# 3. the AARs' classes, unpacked where the compiler and the tests find them
classes = os.path.join(target, 'classes')
stamp = os.path.join(target, 'aar', '.unpacked')
if not os.path.exists(stamp):
    for d in aars:
        for jar in [os.path.join(d, 'classes.jar')] + glob.glob(os.path.join(d, 'libs', '*.jar')):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(classes, [n for n in z.namelist() if n.endswith('.class') and not n.startswith('META-INF')])
    open(stamp, 'w').close()

# 4. Robolectric's test config
cfg = os.path.join(target, 'test-classes', 'com', 'android', 'tools')
os.makedirs(cfg, exist_ok=True)
with open(os.path.join(cfg, 'test_config.properties'), 'w') as f:
    f.write('android_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_resource_apk=%s\nandroid_custom_package=org.telvonia.f1readerapp\n'
            % (os.path.join(root, 'src/main/AndroidManifest.xml'), os.path.join(root, 'src/main/assets'), apk))

# 5. the stand-in server's certificate, for every host in stubs/hosts, and a trust store with it for the test JVM
keystore, truststore = os.path.join(target, 'stub-keystore.p12'), os.path.join(target, 'stub-truststore.p12')
if not os.path.exists(truststore):
    hosts = sorted({h for line in open('stubs/hosts') for h in line.split()[1:] if not line.startswith('#')})
    kt = ['keytool', '-storetype', 'PKCS12', '-storepass', 'changeit', '-alias', 'stub']
    subprocess.run(kt + ['-genkeypair', '-keystore', keystore, '-keyalg', 'RSA', '-keysize', '2048', '-validity', '3650',
                         '-dname', 'CN=stub', '-ext', 'SAN=' + ','.join('dns:' + h for h in hosts)], check=True)
    subprocess.run(kt + ['-exportcert', '-rfc', '-keystore', keystore, '-file', keystore + '.crt'], check=True)
    subprocess.run(kt + ['-importcert', '-noprompt', '-keystore', truststore, '-file', keystore + '.crt'], check=True)
