/*
 * Decides how the in-app browser treats the university's campus web system. It recognises campus,
 * syllabus and public syllabus URLs, chooses which HTTP and network failures to intercept, and
 * turns each failure into a CampusWebErrorUi with a Japanese title, body, detail and two action
 * flags. Every campus-specific check rests on isCampusHost, so changing that test changes every
 * branch that depends on it. It also cleans the WebView user agent, builds public syllabus search
 * queries and spots access-denied pages by their text; the only state is the two precompiled
 * regexes.
 */
package com.example.wakayamaportal

import java.util.Locale

object CampusWebSupport {
    // Removes the WebView markers ("; wv" and "Version/x.y") so the user agent looks like a regular browser.
    fun sanitizeWebViewUserAgent(defaultUserAgent: String): String {
        if (defaultUserAgent.isBlank()) return defaultUserAgent
        // Example: "Mozilla/5.0 (Linux; Android 14; wv) AppleWebKit/537.36 Version/4.0
        // Chrome/120.0 Mobile Safari/537.36" becomes "Mozilla/5.0 (Linux; Android 14)
        // AppleWebKit/537.36 Chrome/120.0 Mobile Safari/537.36".
        return defaultUserAgent
            .replace(wvTokenRegex, "")
            .replace(versionTokenRegex, "")
            .replace(Regex("\\s{2,}"), " ")
            .trim()
    }

    fun isCampusHost(url: String): Boolean {
        val normalized = url.lowercase()
        return normalized.startsWith("https://kmags.wakayama-u.ac.jp") ||
            normalized.startsWith("http://kmags.wakayama-u.ac.jp")
    }

    fun isCampusSyllabusUrl(url: String): Boolean =
        isCampusHost(url) && url.contains("_flowId=SBW3701300-flow", ignoreCase = true)

    fun isPublicSyllabusSearchUrl(url: String): Boolean =
        url.lowercase().startsWith("https://web.wakayama-u.ac.jp/syllabus/sylsearch")

    /**
     * The alreadyAttempted flag allows only one fallback, so a failing public page cannot trigger
     * another redirect.
     */
    fun shouldFallbackToPublicSyllabus(failedUrl: String, alreadyAttempted: Boolean): Boolean =
        !alreadyAttempted && isCampusSyllabusUrl(failedUrl)

    fun shouldHandleHttpError(url: String, statusCode: Int): Boolean =
        isCampusHost(url) && (statusCode == 403 || statusCode in 500..599)

    fun classifyNetworkError(
        failedUrl: String,
        errorCode: Int,
        description: String
    ): CampusWebErrorUi {
        val campusHost = isCampusHost(failedUrl)
        // A blank description becomes the code, e.g. errorCode -2 with "" gives detail "error=-2".
        val detail = description.trim().ifBlank { "error=$errorCode" }
        val lower = detail.lowercase()
        val refused = "connection_refused" in lower || "err_connection_refused" in lower
        val timeout = "timed_out" in lower || "timeout" in lower

        return if (campusHost) {
            // Network failures never offer reopening the campus top page, but campus ones do offer
            // the public syllabus as an alternative.
            CampusWebErrorUi(
                title = "教育サポートシステムに接続できません",
                body = when {
                    // Refused is tested before timeout, so a description matching both gets the
                    // refused message.
                    refused ->
                        "大学側のサーバー（kmags.wakayama-u.ac.jp）が現在メンテナンス中、または接続を拒否している状態です。時間をおいて再読み込みするか、外部ブラウザで状況を確認してください。"
                    timeout ->
                        "大学側のサーバー（kmags.wakayama-u.ac.jp）からの応答がありませんでした。混雑または一時停止中の可能性があります。"
                    else ->
                        "教育サポートシステム（kmags.wakayama-u.ac.jp）を開けませんでした。通信状況や大学側のメンテナンス情報を確認のうえ、時間をおいてお試しください。"
                },
                detail = "詳細: $detail",
                showReopenCampusTop = false,
                showPublicSyllabusAction = true
            )
        } else {
            CampusWebErrorUi(
                title = "ページを開けませんでした",
                body = "通信状況を確認して再読み込みするか、外部ブラウザで開いてみてください。",
                detail = "詳細: $detail",
                showReopenCampusTop = false,
                showPublicSyllabusAction = false
            )
        }
    }

    fun classifyHttpError(failedUrl: String, statusCode: Int): CampusWebErrorUi {
        // A 403 offers reopening the top page whatever the host, because re-login is the suggested
        // remedy.
        if (statusCode == 403) {
            return CampusWebErrorUi(
                title = "教育サポートシステムでアクセスが拒否されました",
                body = "ログインセッションの期限切れや直接ページへのアクセス制限により拒否された可能性があります。トップページからログインし直すか、外部ブラウザでお試しください。",
                detail = "詳細: HTTP 403 Forbidden",
                showReopenCampusTop = true,
                showPublicSyllabusAction = true
            )
        }
        // For any other status, reopening the top page is offered only when the failed URL is on
        // the campus host.
        return CampusWebErrorUi(
            title = "教育サポートシステムが一時的に利用できません",
            body = "大学側サーバーでエラー（HTTP $statusCode）が発生しています。メンテナンスや一時的な障害の可能性がありますので、時間をおいて再読み込みしてください。",
            detail = "詳細: HTTP $statusCode",
            showReopenCampusTop = isCampusHost(failedUrl),
            showPublicSyllabusAction = true
        )
    }

    fun buildPublicSyllabusQueries(subjectName: String, teacherName: String): Pair<String, String> {
        // Trimming and collapsing whitespace turns "Linear   Algebra " into "Linear Algebra".
        val subject = subjectName.trim().replace(Regex("\\s+"), " ")
        val teacher = teacherName.trim().replace(Regex("\\s+"), " ")
        // Returns (combined, primary): subject "Linear Algebra" with a blank teacher gives both as
        // "Linear Algebra"; two blank inputs give ("", "").
        val combined = when {
            subject.isNotBlank() && teacher.isNotBlank() -> "$subject $teacher"
            subject.isNotBlank() -> subject
            else -> teacher
        }
        val primary = when {
            subject.isNotBlank() -> subject
            else -> teacher
        }
        return combined to primary
    }

    fun looksLikeCampusAccessDeniedPage(title: String, bodySample: String): Boolean {
        // Title and body are joined so a marker in either one counts; if both are blank, the
        // result is false.
        val text = "$title\n$bodySample".trim()
        if (text.isBlank()) return false
        val lower = text.lowercase()
        // Japanese phrases are matched as written, while the English markers are checked against
        // the lowercased text.
        return text.contains("アクセスが拒否されました") ||
            text.contains("アクセス拒否") ||
            text.contains("不正なアクセス") ||
            text.contains("アクセス権限がありません") ||
            "access denied" in lower ||
            "403 forbidden" in lower
    }

    /**
     * The lookahead leaves the closing parenthesis in place, so "(Linux; Android 14; wv)" becomes
     * "(Linux; Android 14)".
     */
    private val wvTokenRegex = Regex(";\\s*wv(?=\\))", RegexOption.IGNORE_CASE)
    /**
     * The token must be followed by whitespace to be removed, so a Version token at the very end
     * of the string stays.
     */
    private val versionTokenRegex = Regex("\\bVersion/[0-9.]+\\s+", RegexOption.IGNORE_CASE)
}
