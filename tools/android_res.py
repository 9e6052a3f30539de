#!/usr/bin/env python3
"""Android resource step of the Maven build (run by exec-maven-plugin in generate-sources).

  python3 tools/android_res.py <target dir> <android-all jar>

1. Unpacks each AAR's classes.jar (and libs/*.jar) into target/classes (test AARs: target/test-classes).
2. Copies each AAR's res/ into target/res-libs, rewritten where Debian's aapt v1 rejects aapt2 syntax.
3. Builds a small supplement package (id 0x01) with the android.R symbols of android-all that
   framework-res.apk (API 29) lacks, so that library resources naming them compile.
4. Pins every field of the hand-kept R.java files through a generated public.xml, runs aapt over
   src/main/res + the libraries into target/resources.ap_, and fails when a hand-kept id differs.
5. Writes the library R classes (only the symbols of each R.txt) and Robolectric's test_config.properties.
"""
import glob
import io
import os
import re
import shutil
import subprocess
import sys
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.syrotro.app"
HAND_KEPT = {
    APP_PACKAGE: os.path.join(ROOT, "src/main/java/com/syrotro/app/R.java"),
    "androidx.lifecycle.runtime": os.path.join(ROOT, "src/main/java/androidx/lifecycle/runtime/R.java"),
}
NOT_LOCALE = {"car", "ldrtl", "ldltr"}


def log(msg):
    print("[android_res] " + msg, flush=True)


def run(cmd):
    p = subprocess.run(cmd, capture_output=True, text=True)
    if p.returncode != 0:
        sys.stderr.write(p.stdout + p.stderr)
        sys.exit("command failed: " + " ".join(cmd[:3]) + " ...")
    return p.stdout


# ---------------------------------------------------------------- 1. classes
def unpack_classes(aar, out_dir, stamp_dir):
    stamp = os.path.join(stamp_dir, os.path.basename(aar) + ".stamp")
    if os.path.exists(stamp):
        return
    with zipfile.ZipFile(aar) as z:
        jars = [n for n in z.namelist() if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]
        for name in jars:
            with zipfile.ZipFile(io.BytesIO(z.read(name))) as j:
                for entry in j.namelist():
                    if entry.endswith("/") or entry.upper().startswith("META-INF/MANIFEST") \
                            or re.match(r"META-INF/.*\.(SF|RSA|DSA)$", entry, re.I):
                        continue
                    dest = os.path.join(out_dir, entry)
                    os.makedirs(os.path.dirname(dest), exist_ok=True)
                    with open(dest, "wb") as f:
                        f.write(j.read(entry))
    open(stamp, "w").close()


# ---------------------------------------------------------------- 2. library res for aapt v1
def is_locale_dir(dirname):
    for q in dirname.split("-")[1:]:
        if (re.fullmatch(r"[a-z]{2,3}", q) and q not in NOT_LOCALE) or q.startswith("b+") \
                or re.fullmatch(r"r[A-Z]{2}", q):
            return True
    return False


def fix_values(text, macros):
    # <macro> is aapt2-only: expand @macro/x textually, drop the definitions
    for name, value in macros.items():
        text = text.replace("@macro/" + name + "<", value + "<").replace('"@macro/' + name + '"', '"' + value + '"')
    text = re.sub(r"\s*<macro\b[^>]*>.*?</macro>", "", text, flags=re.S)
    # <id name=".."/> -> <item type="id" name=".."/>
    text = re.sub(r"<id\s+name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', text)
    text = re.sub(r"<id\s+name=\"([^\"]+)\"\s*>\s*</id>", r'<item type="id" name="\1"/>', text)
    # fraction dimens such as 30%
    text = re.sub(r"<dimen\s+name=\"([^\"]+)\"\s*>\s*(-?[0-9.]+%p?)\s*</dimen>",
                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)

    # inside declare-styleable: no format= on android: attrs, no duplicate attrs
    def styleable(m):
        seen = set()
        out = []
        for part in re.split(r"(?=<attr\b)", m.group(0)):
            tag = re.match(r"<attr\b[^>]*>", part)
            name = tag and re.search(r"\bname=\"([^\"]+)\"", tag.group(0))
            if name:
                n = name.group(1)
                if n in seen and tag.group(0).endswith("/>"):
                    part = part[len(tag.group(0)):]
                elif n.startswith("android:"):
                    part = re.sub(r"\s+format=\"[^\"]*\"", "", tag.group(0)) + part[len(tag.group(0)):]
                seen.add(n)
            out.append(part)
        return "".join(out)
    text = re.sub(r"<declare-styleable\b.*?</declare-styleable>", styleable, text, flags=re.S)

    # strings: several non-positional %s need formatted="false"; apostrophes must be escaped
    def string(m):
        head, body = m.group(1), m.group(2)
        if len(re.findall(r"%[sd]", body)) > 1 and "formatted" not in head:
            head = head[:-1] + ' formatted="false">'
        if not (body.startswith('"') and body.endswith('"')):
            body = re.sub(r"(?<!\\)'", r"\\'", body)
        return head + body + "</string>"
    text = re.sub(r"(<string\b[^>]*>)(.*?)</string>", string, text, flags=re.S)
    return text


def copy_library_res(aar, dest):
    with zipfile.ZipFile(aar) as z:
        names = [n for n in z.namelist() if n.startswith("res/") and not n.endswith("/")]
        if not names:
            return False
        macros = {}
        for n in names:
            if n.startswith("res/values/") and n.endswith(".xml"):
                t = z.read(n).decode("utf-8")
                for m in re.finditer(r"<macro\s+name=\"([^\"]+)\"\s*>(.*?)</macro>", t, re.S):
                    macros[m.group(1)] = m.group(2).strip()
        for n in names:
            folder = n.split("/")[1]
            if is_locale_dir(folder):
                continue
            data = z.read(n)
            if folder.startswith("values") and n.endswith(".xml"):
                data = fix_values(data.decode("utf-8"), macros).encode("utf-8")
            elif n.endswith(".xml") and macros:
                t = data.decode("utf-8")
                for name, value in macros.items():
                    t = t.replace('"@macro/' + name + '"', '"' + value + '"')
                data = t.encode("utf-8")
            out = os.path.join(dest, n[len("res/"):])
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, "wb") as f:
                f.write(data)
    return True


def aar_meta(aar):
    with zipfile.ZipFile(aar) as z:
        manifest = z.read("AndroidManifest.xml").decode("utf-8")
        rtxt = z.read("R.txt").decode("utf-8") if "R.txt" in z.namelist() else ""
    package = re.search(r"package=\"([^\"]+)\"", manifest).group(1)
    return package, rtxt


# ---------------------------------------------------------------- 3. supplement of android.R
def framework_symbols():
    out = run(["aapt", "dump", "resources", FRAMEWORK])
    found = re.findall(r"spec resource 0x[0-9a-f]+ android:\^?([\w-]+)/(\S+):", out)
    return set((t.replace("-private", ""), n) for t, n in found)


def build_supplement(android_all, work):
    apk = os.path.join(work, "supplement.apk")
    if os.path.exists(apk):
        return apk
    have = framework_symbols()
    types = ["attr", "color", "dimen", "bool", "integer", "string", "id", "drawable"]
    classes = ["android.R$" + t for t in types]
    out = run(["javap", "-constants", "-cp", android_all] + classes)
    current = None
    entries = []
    for line in out.splitlines():
        m = re.match(r"public final class android\.R\$(\w+)", line.strip())
        if m:
            current = m.group(1)
            continue
        m = re.match(r"\s*public static final int (\w+) = (-?\d+);", line)
        if m and current:
            name, value = m.group(1), int(m.group(2)) & 0xffffffff
            if (value >> 24) != 0x01 or ((value >> 16) & 0xff) > 0x20:   # staged ids
                continue
            if (current, name) not in have:
                entries.append((current, name, value))
    res = os.path.join(work, "supplement-res", "values")
    os.makedirs(res, exist_ok=True)
    body = {"attr": '<attr name="%s" format="reference|string|integer|boolean|color|float|dimension|fraction"/>',
            "color": '<color name="%s">#00000000</color>', "dimen": '<dimen name="%s">0dp</dimen>',
            "bool": '<bool name="%s">false</bool>', "integer": '<integer name="%s">0</integer>',
            "string": '<string name="%s">-</string>', "id": '<item type="id" name="%s"/>',
            "drawable": '<drawable name="%s">#00000000</drawable>'}
    lines = ['<?xml version="1.0" encoding="utf-8"?>', "<resources>"]
    for t, n, v in sorted(entries, key=lambda e: e[2]):
        lines.append("  " + body[t] % n)
        lines.append('  <public type="%s" name="%s" id="0x%08x"/>' % (t, n, v))
    lines.append("</resources>")
    with open(os.path.join(res, "values.xml"), "w") as f:
        f.write("\n".join(lines) + "\n")
    os.makedirs(os.path.join(work, "supplement"), exist_ok=True)
    manifest = os.path.join(work, "supplement", "AndroidManifest.xml")
    with open(manifest, "w") as f:
        f.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android">'
                '<uses-sdk android:minSdkVersion="24"/></manifest>\n')
    run(["aapt", "package", "-f", "-x", "-M", manifest, "-I", FRAMEWORK, "-S", os.path.dirname(res), "-F", apk])
    log("supplement: %d android symbols that framework-res lacks" % len(entries))
    return apk


# ---------------------------------------------------------------- 4. pinning and aapt
def read_r_java(path):
    """{(type, name): value} of an R.java (ints only), plus styleable arrays as text."""
    text = open(path, encoding="utf-8").read()
    ints, arrays = {}, {}
    for cls in re.finditer(r"public static final class (\w+)\s*\{(.*?)\n    \};?\s*\n", text, re.S):
        t = cls.group(1)
        for m in re.finditer(r"public static (?:final )?int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);", cls.group(2)):
            ints[(t, m.group(1))] = int(m.group(2), 0)
        for m in re.finditer(r"public static (?:final )?int\[\] (\w+)\s*=\s*\{(.*?)\};", cls.group(2), re.S):
            arrays[(t, m.group(1))] = m.group(2).strip()
    return ints, arrays


def app_resource_names(res_dir):
    """(type, R-field name) -> res name, for what src/main/res defines."""
    names = {}
    if not os.path.isdir(res_dir):
        return names
    for folder in os.listdir(res_dir):
        t = folder.split("-")[0]
        for fn in os.listdir(os.path.join(res_dir, folder)):
            path = os.path.join(res_dir, folder, fn)
            if t == "values":
                text = open(path, encoding="utf-8").read()
                for m in re.finditer(r"<(color|dimen|string|style|bool|integer|drawable|array|string-array)\s+name=\"([^\"]+)\"", text):
                    rt = {"string-array": "array"}.get(m.group(1), m.group(1))
                    names[(rt, m.group(2).replace(".", "_"))] = m.group(2)
                for m in re.finditer(r"<item\s+(?:type=\"(\w+)\"\s+name=\"([^\"]+)\"|name=\"([^\"]+)\"\s+type=\"(\w+)\")", text):
                    rt, n = (m.group(1), m.group(2)) if m.group(1) else (m.group(4), m.group(3))
                    names[(rt, n.replace(".", "_"))] = n
            else:
                n = fn.split(".")[0]
                names[(t, n)] = n
    return names


def all_id_names(res_dirs):
    ids = set()
    for d in res_dirs:
        for path in glob.glob(os.path.join(d, "**", "*.xml"), recursive=True):
            ids.update(re.findall(r"@\+id/([A-Za-z0-9_.]+)", open(path, encoding="utf-8", errors="replace").read()))
    return ids


def main():
    target, android_all = os.path.abspath(sys.argv[1]), sys.argv[2]
    work = os.path.join(target, "android")
    os.makedirs(work, exist_ok=True)
    stamps = os.path.join(work, "stamps")
    os.makedirs(stamps, exist_ok=True)
    classes = os.path.join(target, "classes")
    test_classes = os.path.join(target, "test-classes")
    main_aars = sorted(glob.glob(os.path.join(target, "aars/main/*.aar")))
    for aar in main_aars:
        unpack_classes(aar, classes, stamps)
    for aar in sorted(glob.glob(os.path.join(target, "aars/test/*.aar"))):
        unpack_classes(aar, test_classes, stamps)

    # library res: material first, then appcompat, then the rest (the first -S wins an overlay)
    def order(aar):
        b = os.path.basename(aar)
        return (0 if b.startswith("material-") else 1 if b.startswith("appcompat-1") else 2, b)
    lib_res, packages = [], {}
    for aar in sorted(main_aars, key=order):
        name = os.path.basename(aar)[:-4]
        dest = os.path.join(work, "res-libs", name)
        stamp = os.path.join(stamps, name + ".res")
        if not os.path.exists(stamp):
            shutil.rmtree(dest, ignore_errors=True)
            has = copy_library_res(aar, dest)
            with open(stamp, "w") as f:
                f.write("1" if has else "0")
        if open(stamp).read() == "1":
            lib_res.append(dest)
        package, rtxt = aar_meta(aar)
        if rtxt.strip():
            packages.setdefault(package, []).append(rtxt)

    supplement = build_supplement(android_all, work)

    # generated values: every id any layout makes, every hand-kept id, and public.xml pins
    app_res = os.path.join(ROOT, "src/main/res")
    gen = os.path.join(work, "res-gen", "values")
    os.makedirs(gen, exist_ok=True)
    hand = {}
    for pkg, path in HAND_KEPT.items():
        hand[pkg] = read_r_java(path)[0]
    ids = all_id_names([app_res] + lib_res)
    ids.update(n for (t, n) in list(hand[APP_PACKAGE]) + list(hand["androidx.lifecycle.runtime"]) if t == "id")
    with open(os.path.join(gen, "ids.xml"), "w") as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
        for n in sorted(ids):
            f.write('  <item type="id" name="%s"/>\n' % n)
        f.write("</resources>\n")
    defined = app_resource_names(app_res)
    for n in ids:
        defined[("id", n)] = n
    missing = []
    with open(os.path.join(gen, "public.xml"), "w") as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
        for pkg in HAND_KEPT:
            for (t, n), v in sorted(hand[pkg].items(), key=lambda e: e[1]):
                if (t, n) in defined:
                    f.write('  <public type="%s" name="%s" id="0x%08x"/>\n' % (t, defined[(t, n)], v))
                elif pkg == APP_PACKAGE:
                    missing.append("%s/%s" % (t, n))
        f.write("</resources>\n")

    # manifest with the placeholders the build fills
    manifest_src = os.path.join(ROOT, "src/main/AndroidManifest.xml")
    manifest = os.path.join(work, "AndroidManifest.xml")
    with open(manifest, "w") as f:
        f.write(open(manifest_src, encoding="utf-8").read().replace("${applicationId}", APP_PACKAGE))

    r_full = os.path.join(work, "r-full")
    shutil.rmtree(r_full, ignore_errors=True)
    os.makedirs(r_full)
    apk = os.path.join(target, "resources.ap_")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id", "--no-version-vectors",
           "-M", manifest, "-I", supplement, "-I", FRAMEWORK, "-S", os.path.dirname(gen)]
    if os.path.isdir(app_res):
        cmd[-2:-2] = ["-S", app_res]
    for d in lib_res:
        cmd += ["-S", d]
    cmd += ["-J", r_full, "-F", apk]
    p = subprocess.run(cmd, capture_output=True, text=True)
    errors = [l for l in (p.stdout + p.stderr).splitlines() if "ResourceType W" not in l and l.strip()]
    if p.returncode != 0:
        sys.stderr.write("\n".join(errors) + "\n")
        sys.exit("aapt failed")

    # the hand-kept numbers must stand in the table
    full, full_arrays = read_r_java(os.path.join(r_full, *APP_PACKAGE.split("."), "R.java"))
    wrong = []
    for pkg in HAND_KEPT:
        for key, v in hand[pkg].items():
            if key in full and full[key] != v:
                wrong.append("%s.R.%s.%s: hand-kept 0x%08x, aapt 0x%08x" % (pkg, key[0], key[1], v, full[key]))
    if wrong:
        sys.exit("resource ids differ from the hand-kept R.java:\n  " + "\n  ".join(wrong))
    if missing:
        sys.exit("%d hand-kept R fields have no resource: %s" % (len(missing), " ".join(missing)))

    # library R classes: the symbols of each R.txt, values from the full table
    r_out = os.path.join(target, "generated-sources", "r")
    shutil.rmtree(r_out, ignore_errors=True)
    for pkg, rtxts in packages.items():
        if pkg in HAND_KEPT:
            continue
        fields = {}
        for rtxt in rtxts:
            for line in rtxt.splitlines():
                m = re.match(r"int(\[\])? (\w+) (\w+) ", line)
                if m:
                    fields.setdefault(m.group(2), set()).add((m.group(3), bool(m.group(1))))
        src = ["package %s;" % pkg, "", "public final class R {"]
        for t in sorted(fields):
            src.append("  public static final class %s {" % t)
            for n, is_array in sorted(fields[t]):
                if is_array:
                    if (t, n) in full_arrays:
                        src.append("    public static final int[] %s = { %s };" % (n, full_arrays[(t, n)]))
                elif (t, n) in full:
                    src.append("    public static final int %s = 0x%08x;" % (n, full[(t, n)]))
            src.append("  }")
        src.append("}")
        path = os.path.join(r_out, *pkg.split("."), "R.java")
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "w") as f:
            f.write("\n".join(src) + "\n")

    # Robolectric reads this from the test class path
    cfg = os.path.join(test_classes, "com", "android", "tools")
    os.makedirs(cfg, exist_ok=True)
    with open(os.path.join(cfg, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                % (manifest, apk, APP_PACKAGE))
    log("resources.ap_ written; %d library R classes" % (len(packages) - len([p for p in packages if p in HAND_KEPT])))


if __name__ == "__main__":
    main()
