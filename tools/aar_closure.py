#!/usr/bin/env python3
"""Flat dependency closure of Android libraries, for pom.xml.

Google's POMs name AAR dependencies without <type>aar</type> and use hard
version ranges, so Maven cannot resolve them transitively (BUILD-NOTES P1/P2).
This script walks the POMs the way Gradle would (highest version wins,
<dependencyManagement> of a selected module raises the versions of modules
already in the graph, compile and runtime scopes only) and prints one
<dependency> line per module, type aar where the module is packaged as aar,
each with exclusions *:*.

Missing POMs are fetched with Maven itself (a throw-away project that lists
them as type pom), so ~/.m2 and the usual repositories are used.

usage: aar_closure.py [-x G:A]... [-d REGEX]... [-s SCOPE] G:A:V...
"""
import argparse
import os
import re
import subprocess
import sys
import tempfile
import xml.etree.ElementTree as ET

REPO = os.path.expanduser("~/.m2/repository")
QUALIFIERS = {"alpha": 1, "a": 1, "beta": 2, "b": 2, "milestone": 3, "m": 3,
              "rc": 4, "cr": 4, "snapshot": 5}


MISSING = set()


class Missing(Exception):
    pass


def version_key(v):
    key = []
    for tok in re.findall(r"\d+|[a-zA-Z]+", v):
        if tok.isdigit():
            key.append((2, int(tok), ""))
        elif tok.lower() in QUALIFIERS:
            key.append((0, QUALIFIERS[tok.lower()], ""))
        else:
            key.append((1, 0, tok.lower()))
    return key + [(1, 0, "")]  # a release sorts above its own alpha/beta/rc


def newest(a, b):
    return a if version_key(a) >= version_key(b) else b


def pom_path(g, a, v):
    return os.path.join(REPO, g.replace(".", "/"), a, v, "%s-%s.pom" % (a, v))


def strip_ns(root):
    for el in root.iter():
        if isinstance(el.tag, str) and "}" in el.tag:
            el.tag = el.tag.split("}", 1)[1]
    return root


def text(el, path, default=None):
    found = el.find(path)
    return found.text.strip() if found is not None and found.text else default


class Pom:
    """The parts of an effective POM this script needs."""
    cache = {}

    @classmethod
    def load(cls, g, a, v):
        key = (g, a, v)
        if key not in cls.cache:
            try:
                cls.cache[key] = cls(g, a, v)
            except Missing as e:
                MISSING.add(e.args[0])
                cls.cache[key] = None
        return cls.cache[key]

    @classmethod
    def need(cls, g, a, v):
        pom = cls.load(g, a, v)
        if pom is None:
            raise Missing((g, a, v))
        return pom

    def __init__(self, g, a, v):
        path = pom_path(g, a, v)
        if not os.path.exists(path):
            raise Missing((g, a, v))
        root = strip_ns(ET.parse(path).getroot())
        self.packaging = text(root, "packaging", "jar")
        self.props = {}
        self.managed = {}
        parent = root.find("parent")
        if parent is not None:
            p = Pom.need(text(parent, "groupId"), text(parent, "artifactId"), text(parent, "version"))
            self.props.update(p.props)
            self.managed.update(p.managed)
        self.props.update({"project.groupId": g, "project.artifactId": a, "project.version": v,
                           "pom.groupId": g, "pom.version": v, "version": v, "groupId": g})
        if parent is not None:
            self.props["project.parent.version"] = text(parent, "version")
            self.props["project.parent.groupId"] = text(parent, "groupId")
        for prop in root.findall("properties/*"):
            self.props[prop.tag] = (prop.text or "").strip()
        for dep in root.findall("dependencyManagement/dependencies/dependency"):
            d = self.read_dep(dep)
            if d["scope"] == "import":
                self.managed.update(Pom.need(d["g"], d["a"], d["v"]).managed)
            else:
                self.managed[(d["g"], d["a"])] = d
        self.deps = []
        for dep in root.findall("dependencies/dependency"):
            d = self.read_dep(dep)
            m = self.managed.get((d["g"], d["a"]), {})
            d["v"] = d["v"] or m.get("v")
            d["scope"] = d["scope"] or m.get("scope") or "compile"
            if d["scope"] in ("compile", "runtime") and d["optional"] != "true":
                self.deps.append(d)

    def interpolate(self, s):
        for _ in range(10):
            if not s or "${" not in s:
                break
            s = re.sub(r"\$\{([^}]+)\}", lambda m: self.props.get(m.group(1), m.group(0)), s)
        return s

    def read_dep(self, dep):
        v = self.interpolate(text(dep, "version"))
        if v and v[0] in "[(":  # hard version or range: take its lower bound
            v = v.strip("[]()").split(",")[0].strip() or v
        excl = {(text(e, "groupId"), text(e, "artifactId")) for e in dep.findall("exclusions/exclusion")}
        return {"g": self.interpolate(text(dep, "groupId")), "a": self.interpolate(text(dep, "artifactId")),
                "v": v, "scope": self.interpolate(text(dep, "scope")),
                "optional": self.interpolate(text(dep, "optional")), "excl": excl}


def excluded(ga, excl):
    return any((eg in ("*", ga[0])) and (ea in ("*", ga[1])) for eg, ea in excl)


def closure(roots, user_excl):
    """Fixed point: walk from the roots with the selected versions until nothing changes."""
    selected = {}
    for g, a, v in roots:
        selected[(g, a)] = newest(v, selected.get((g, a), v))
    while True:
        requested = {ga: v for ga, v in selected.items()}
        reached = {}  # ga -> exclusions common to every path
        todo = [((g, a), frozenset()) for g, a, _ in roots]
        while todo:
            ga, excl = todo.pop()
            if ga in reached and reached[ga] <= excl:
                continue
            excl = excl & reached[ga] if ga in reached else excl
            reached[ga] = excl
            pom = Pom.load(ga[0], ga[1], selected[ga])
            for d in pom.deps if pom else []:
                dga = (d["g"], d["a"])
                if excluded(dga, excl) or dga in user_excl:
                    continue
                requested[dga] = newest(d["v"], requested.get(dga, d["v"]))
                if dga in selected:
                    todo.append((dga, frozenset(excl | d["excl"])))
        for ga in reached:  # published constraints of selected modules
            pom = Pom.load(ga[0], ga[1], selected[ga])
            for mga, m in pom.managed.items() if pom else []:
                if mga in reached and m.get("v") and m["v"][0] not in "[($":
                    requested[mga] = newest(m["v"], requested[mga])
        if requested == selected:
            return {ga: v for ga, v in selected.items() if ga in reached}
        selected = requested


def fetch(missing):
    """Let Maven download the missing POMs (and their parents) into ~/.m2."""
    deps = "".join("<dependency><groupId>%s</groupId><artifactId>%s</artifactId><version>%s</version>"
                   "<type>pom</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>"
                   "</exclusion></exclusions></dependency>" % m for m in sorted(missing))
    with tempfile.TemporaryDirectory() as tmp:
        with open(os.path.join(tmp, "pom.xml"), "w") as f:
            f.write("<project><modelVersion>4.0.0</modelVersion><groupId>tmp</groupId>"
                    "<artifactId>fetch</artifactId><version>1</version><dependencies>%s"
                    "</dependencies></project>" % deps)
        subprocess.run(["mvn", "-q", "-B", "-f", os.path.join(tmp, "pom.xml"), "dependency:resolve"],
                       check=True, stdout=sys.stderr)


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("-x", "--exclude", action="append", default=[], help="G:A left out of the walk")
    ap.add_argument("-d", "--drop", action="append", default=[], help="regex on G:A not printed")
    ap.add_argument("-s", "--scope", help="scope written into each line")
    ap.add_argument("roots", nargs="+", help="G:A:V")
    args = ap.parse_args()
    roots = [tuple(r.split(":")) for r in args.roots]
    user_excl = {tuple(e.split(":")) for e in args.exclude}
    while True:
        result = closure(roots, user_excl)
        if not MISSING:
            break
        print("fetching %d POMs" % len(MISSING), file=sys.stderr)
        fetch(MISSING)
        MISSING.clear()
        Pom.cache.clear()
    scope = "<scope>%s</scope>" % args.scope if args.scope else ""
    for (g, a), v in sorted(result.items()):
        if any(re.search(d, "%s:%s" % (g, a)) for d in args.drop):
            continue
        packaging = Pom.load(g, a, v).packaging
        type_ = "<type>aar</type>" if packaging == "aar" else ""
        print("    <dependency><groupId>%s</groupId><artifactId>%s</artifactId><version>%s</version>%s%s"
              "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>"
              "</dependency>" % (g, a, v, type_, scope))


if __name__ == "__main__":
    main()
