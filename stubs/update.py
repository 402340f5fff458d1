"""Stand-in for the update site (portal.example manifest, download.portal.example APKs): it offers
the release below, one version above the app's manifest and for the app's package, with the SHA-256
of the APK it serves."""
import hashlib

from common import reply, route, text

RELEASE = {"versionCode": 2, "versionName": "1.1", "packageName": "com.example.wakayamaportal"}


def apk_bytes(version_name):
    """The stand-in's APK: a small archive-shaped body made from the version it is for."""
    return b"PK\x03\x04" + f"stand-in release {version_name}\n".encode() * 64


@route("portal.example")
def manifest(request):
    if request.path != "/api/android-latest":
        return text(404, "not found", "text/plain")
    name = RELEASE["versionName"]
    return reply(200, {
        **RELEASE,
        "apkUrl": f"https://download.portal.example/android/releases/{name}/PelbeNix-Android-{name}.apk",
        "sha256": hashlib.sha256(apk_bytes(name)).hexdigest(),
        "title": f"v{name} に更新できます",
        "summary": "新しいバージョンがあります。",
        "notes": [f"v{name} の変更点", "不具合を修正しました。"],
        "required": False,
    })


@route("download.portal.example", "download.mirror.example")
def download(request):
    parts = request.path.split("/")
    if len(parts) == 5 and parts[1:3] == ["android", "releases"] and parts[4] == f"PelbeNix-Android-{parts[3]}.apk":
        return text(200, apk_bytes(parts[3]), "application/vnd.android.package-archive")
    return text(404, "not found", "text/plain")
