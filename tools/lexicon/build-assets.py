#!/usr/bin/env python3
"""Makes the bundled lexicon files in src/main/assets from the plain source.

  python3 tools/lexicon/build-assets.py      (from the project root)

Reads src/main/resources/pinyin-lexicon-source.json (what PinyinLexicon.fixture() reads: a
"version" and one object or array per section) and writes
  ime-lexicon.db                the SQLite database PinyinLexicon.readDatabase reads: user_version 1,
                                metadata(version, schema_version), entries(category, term, value)
                                with one row per value, list sections under the term ""
  ime-lexicon-manifest.json     its schemaVersion, version, sizeBytes and sha256 (LexiconPackage)
  context-model.json            LocalContextModel's format, from the source's contextModel section
                                (which the lexicon itself does not read)
"""
import hashlib, json, os, sqlite3

SOURCE = "src/main/resources/pinyin-lexicon-source.json"
ASSETS = "src/main/assets"


def database(source, path):
    if os.path.exists(path):
        os.remove(path)
    db = sqlite3.connect(path)
    db.execute("PRAGMA page_size = 1024")
    db.execute("CREATE TABLE metadata (version INTEGER NOT NULL, schema_version INTEGER NOT NULL)")
    db.execute("CREATE TABLE entries (category TEXT NOT NULL, term TEXT NOT NULL, value TEXT NOT NULL)")
    db.execute("INSERT INTO metadata (version, schema_version) VALUES (?, 1)", (source["version"],))
    rows = []
    for category, section in source.items():
        if category in ("version", "contextModel"):
            continue
        if isinstance(section, list):
            rows += [(category, "", value) for value in section]
            continue
        for term, values in section.items():
            rows += [(category, term, str(value)) for value in (values if isinstance(values, list) else [values])]
    db.executemany("INSERT INTO entries (category, term, value) VALUES (?, ?, ?)", rows)
    db.execute("PRAGMA user_version = 1")
    db.commit()
    db.execute("VACUUM")
    db.close()


def context_model(source):
    return {"version": 1, "revision": source["version"], "contexts": source["contextModel"]}


def main():
    with open(SOURCE, encoding="utf-8") as f:
        source = json.load(f)
    os.makedirs(ASSETS, exist_ok=True)
    db_path = os.path.join(ASSETS, "ime-lexicon.db")
    database(source, db_path)
    data = open(db_path, "rb").read()
    manifest = {"schemaVersion": 1, "version": source["version"], "sizeBytes": len(data),
                "sha256": hashlib.sha256(data).hexdigest()}
    with open(os.path.join(ASSETS, "ime-lexicon-manifest.json"), "w", encoding="utf-8") as f:
        f.write(json.dumps(manifest, indent=2) + "\n")
    with open(os.path.join(ASSETS, "context-model.json"), "w", encoding="utf-8") as f:
        f.write(json.dumps(context_model(source), ensure_ascii=False, separators=(",", ":")) + "\n")


if __name__ == "__main__":
    main()
