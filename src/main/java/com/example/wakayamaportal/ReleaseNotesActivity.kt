/*
 * Holds the app's release history as a single file-private, read-only list of `ReleaseNote`
 * values: each has a version label, a date string, a one-line summary, and lists of improvements,
 * fixes and extra remarks, all written in Japanese for users.
 */
package com.example.wakayamaportal

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.wakayamaportal.ui.theme.LocalPelbeNixTheme
import com.example.wakayamaportal.ui.theme.PelbeNixCard
import com.example.wakayamaportal.ui.theme.TextButton
import com.example.wakayamaportal.ui.theme.WakayamaPortalTheme

/**
 * Lists `releaseNotes`, newest first. The hub opens it from its menu and once after an update.
 */
class ReleaseNotesActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            WakayamaPortalTheme {
                ReleaseNotesScreen(notes = releaseNotes, onClose = ::finish)
            }
        }
    }
}

@Composable
private fun ReleaseNotesScreen(notes: List<ReleaseNote>, onClose: () -> Unit) {
    val theme = LocalPelbeNixTheme.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(theme.background)
            .systemBarsPadding()
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, top = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "更新内容",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                color = theme.primary
            )
            TextButton(onClick = onClose) { Text("閉じる") }
        }
        LazyColumn(
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            items(notes, key = { it.version }) { note -> ReleaseNoteCard(note) }
        }
    }
}

@Composable
private fun ReleaseNoteCard(note: ReleaseNote) {
    val theme = LocalPelbeNixTheme.current
    PelbeNixCard {
        Text(
            "${note.version}　${note.date}",
            style = MaterialTheme.typography.labelLarge,
            color = theme.muted
        )
        Text(
            note.summary,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            color = theme.primary
        )
        ReleaseNoteSection("改善", note.improved)
        ReleaseNoteSection("修正", note.fixed)
        ReleaseNoteSection("補足", note.additional)
    }
}

@Composable
private fun ReleaseNoteSection(label: String, lines: List<String>) {
    if (lines.isEmpty()) return
    val theme = LocalPelbeNixTheme.current
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold, color = theme.primaryDeep)
        lines.forEach { line ->
            Text("・$line", style = MaterialTheme.typography.bodyMedium, color = theme.primary)
        }
    }
}

/**
 * Entries run newest first, so index 0 is the latest release, and a new note belongs at the front
 * to keep that order. Top-level `private` limits access to this file. `version` and `date` are
 * plain display text, not comparable values. The date may be a full day, only a month, or a season
 * word, and the last `version` is a catch-all label rather than a number. Some entries omit
 * `fixed` or `additional` entirely, so `ReleaseNote` must give those parameters defaults; others
 * pass `emptyList()` explicitly.
 */
private val releaseNotes = listOf(
    ReleaseNote(
        version = "v11.71",
        date = "2026年11月26日",
        summary = "アプリの名前が「WaDaily（ワデイリー）」になりました。",
        improved = listOf(
            "PelbeNix から WaDaily に名前を変えました。ホーム画面のアイコンの名前や、アプリの中の表示も新しい名前です。",
            "サイトも newportal.example に移りました。旧 oldportal.example を開いても自動で新しいサイトへ移ります。"
        ),
        fixed = emptyList(),
        additional = listOf(
            "データ・設定・ログインはそのまま使えます。アカウントの作り直しや再インストールは必要ありません。"
        )
    ),
    ReleaseNote(
        version = "v11.70",
        date = "2026年11月26日",
        summary = "乗換ルートで同じ駅が2つ続けて出ないように、タイムラインを見やすくしました。",
        improved = listOf(
            "同じ駅で乗り換えるときは駅名を1つにまとめ、到着時刻と次の出発時刻を左側に2段で並べる表示にしました。乗換の待ち時間もあわせて出ます。",
            "別駅へ歩いて乗り換える区間は点線でつなぎ、前後の駅が重複して出ないようにしました。",
            "電車のあとにそのまま徒歩へ移るなど同じ時刻の切り替わりも、時刻を重複させず1行にまとめています。"
        ),
        fixed = emptyList()
    ),
    ReleaseNote(
        version = "v11.69",
        date = "2026年11月26日",
        summary = "通学・帰宅経路の登録画面を作り直し、タスクの科目検索の不具合も直しました。",
        improved = listOf(
            "「同期・通学」→「通学・帰宅提案」の登録画面を整理しました。古い時刻表作成ボタンや手入力の項目をやめて、最寄り駅を選んで保存するだけで行き帰りのルートが出るようにしました。",
            "南海以外の駅を最寄り駅にしたときは、南海本線へ乗り換える駅を「自動」または任意の乗換駅から選べるようにしました。",
            "ホームの通学・帰宅カードに、設定している乗換駅もあわせて表示するようにしました。"
        ),
        fixed = listOf(
            "駅名の後ろに「駅」を付けて入力したときに候補が出ないことがある不具合を直しました。",
            "南海本線への乗換駅を指定しているのに、帰り道で別の乗換駅を通るルートが混ざっていたのを直しました。",
            "タスクの「検索・科目選択」を一番下までスクロールしたとき、画面が上下に揺れてしまう不具合を直しました。"
        )
    ),
    ReleaseNote(
        version = "v11.68",
        date = "2026年11月26日",
        summary = "「その他」の一覧の文字を少し小さくしました。",
        improved = listOf(
            "「外観・文字」「大学サービス」などの項目名を1段小さくして、ほかの画面と並べても字が大きく見えないようにしました。太さは 11.67 のままです。"
        ),
        fixed = emptyList()
    ),
    ReleaseNote(
        version = "v11.67",
        date = "2026年11月26日",
        summary = "「その他」の一覧の文字の太さを、ほかの画面とそろえました。",
        improved = listOf(
            "「外観・文字」「大学サービス」などの項目名を、ほかの画面の一覧と同じ太さにしました。すべてのテーマとフォントで同じです。",
            "「ほかのテーマ」とテーマの一覧の名前も、同じ太さにそろえました。"
        ),
        fixed = emptyList()
    ),
    ReleaseNote(
        version = "v11.66",
        date = "2026年11月26日",
        summary = "3Dマップのバスの一覧を、細いバーにたためるようになりました。",
        improved = listOf(
            "「バスの遅れ」の一覧の ∨ を押すか下へなぞると、次のバスの時刻・遅れ・いる場所だけの1行になります。地図のバスと15秒ごとの更新はそのまま続きます。",
            "たたんだバーを押すか上へなぞると、一覧が元に戻ります。× はこれまでどおりバスの表示をやめます。",
            "戻るボタンは、まず一覧をたたみ、もう一度押すと閉じます。"
        ),
        fixed = emptyList()
    ),
    ReleaseNote(
        version = "v11.65",
        date = "2026年11月25日",
        summary = "3Dマップのバスが、道に沿って走るようになりました。",
        improved = listOf(
            "「バスの遅れ」を開くと、バスが小さな3Dの車体で表示され、道に沿ってなめらかに走ります。遅れているバスはオレンジ色です。",
            "地図の上の札は「+7分」や発車時刻だけの短い表示にしました。バスや一覧の便を選ぶと、くわしい札に広がります。",
            "位置は15秒ごとに更新します（これまでは30秒ごと）。"
        ),
        fixed = emptyList()
    ),
    ReleaseNote(
        version = "v11.64",
        date = "2026年11月25日",
        summary = "キャンパスマップの大学の外をすっきりさせました。",
        improved = emptyList(),
        fixed = listOf(
            "キャンパスマップ（3D）で、大学の外の一般の住宅が一部だけ箱のように立って見えていたのをやめました。駅やイオンモール、コンビニなど目印になる建物と、大学の中の建物はこれまでどおり表示します。"
        )
    ),
    ReleaseNote(
        version = "v11.63",
        date = "2026年11月25日",
        summary = "3Dマップから直接バスの遅れを見られるようにしました。",
        improved = listOf(
            "キャンパスマップ（3D）の上の「バスの遅れ」を押すと、和歌山大学から和歌山大学前駅へのバスの遅れと、走っている場所が出ます。もう一度押すと消えます。表示している間だけ情報を取りに行きます。"
        ),
        fixed = emptyList()
    ),
    ReleaseNote(
        version = "v11.62",
        date = "2026年11月25日",
        summary = "端末標準のフォントの余白を直しました。",
        improved = emptyList(),
        fixed = listOf(
            "フォントを「端末標準」にしているとき、曜日と日付や、上下に並んだ時刻の間が詰まって見えていたのを直しました。機種のフォントによらず、ほかのフォントと同じ間隔になります。"
        )
    ),
    ReleaseNote(
        version = "v11.61",
        date = "2026年11月25日",
        summary = "大学前駅へのバスの遅れが分かるようにしました。",
        improved = listOf(
            "帰宅ルートに、和歌山大学から和歌山大学前駅へのバスの時刻と、いまの遅れ・走っている場所を出すようにしました。和歌山大学前駅を使う設定のときだけ出ます。",
            "「地図でバスを見る」で、大学の近くまで来ているバスを3Dマップで見られます。"
        ),
        fixed = listOf(
            "BIZ UDゴシックのとき、曜日と日付や、上下に並んだ文字がくっついて見えていたのを直しました。",
            "3Dマップの「ここを出発地に」と授業の合間の移動ルートをなくしました。建物の出入り口の位置が正しくなかったためです。現在地・正門・北門からのルートと「駅へ徒歩」はそのまま使えます。"
        )
    ),
    ReleaseNote(
        version = "v11.60",
        date = "2026年11月22日",
        summary = "細かいところを直しました。",
        improved = listOf(
            "「その他」から、プライバシーポリシーとサポートのページを開けるようにしました。"
        ),
        fixed = listOf(
            "スマホの時刻設定が日本以外のとき、ホームの日付と「今日」の印が1日ずれることがあったのを直しました。",
            "レポート下書きの下に出ていた、開発用の料金の表示を消しました。",
            "ログインしていないときのAI機能の案内を、今のログイン方法に合わせました。"
        )
    ),
    ReleaseNote(
        version = "v11.59",
        date = "2026年11月21日",
        summary = "キャンパスマップ（3D）を追加しました。",
        improved = listOf(
            "「その他 → キャンパスマップ（3D）」で、栄谷キャンパスの建物を立体で見られます。通信がなくても開けます。",
            "教室番号を入れると、建物と階、そこまでの道が出ます。時間割やホームの授業からも開けます。",
            "位置情報をオンにすると、次の授業の建物まで案内します。",
            "「駅へ徒歩」で、和歌山大学前駅までの道ごとに、時間・坂・階段の数を比べられます。",
            "トイレ・自販機・ATM・駐輪場なども地図に出せます。"
        )
    ),
    ReleaseNote(
        version = "v11.58",
        date = "2026年11月21日",
        summary = "通学ルートで、1本前の電車を探せるようにしました。",
        improved = listOf(
            "「一本早く」を押すと、1本前の便に乗るルートが出ます。「元の便に戻す」で戻れます。",
            "ルートを駅で終わらせず、駅から大学までのバス・徒歩まで出すようにしました。"
        ),
        fixed = listOf(
            "後から来る急行やサザンに抜かれる遅い電車を、おすすめに出さないようにしました。"
        )
    ),
    ReleaseNote(
        version = "v11.57",
        date = "2026年11月21日",
        summary = "通学ルートで使える路線を増やしました。",
        improved = listOf(
            "南海の本線以外（高野線・空港線・加太線など）と、JR和歌山駅から大学への直通バスに対応しました。",
            "登校・帰宅経路を開くと、ボタンを押さなくてもおすすめのルートが出ます。",
            "JR・地下鉄・近鉄などの駅も、最寄り駅に選べます。",
            "ルートからGoogleマップやYahoo!乗換案内を開けます。時刻は入った状態で開きます。"
        ),
        fixed = listOf(
            "大学前駅とJR和歌山駅の両方に停まるバスが、片方でしか出なかったのを直しました。",
            "遠すぎる徒歩や早朝の便がルートに混ざることがあったのを直しました。"
        )
    ),
    ReleaseNote(
        version = "v11.56",
        date = "2026年11月21日",
        summary = "要約が終わったら、そのままノートを開けるようにしました。",
        improved = listOf(
            "録音やMoodle動画の要約が終わると「学習ノートを開く」ボタンが出ます。",
            "保存した録音のメニューからも、できたノートを開けます。"
        ),
        fixed = listOf(
            "画面を切り替えて戻ると、このボタンが消えていたのを直しました。"
        )
    ),
    ReleaseNote(
        version = "v11.55",
        date = "2026年11月21日",
        summary = "長い録音の文字起こしを速くしました。",
        improved = listOf(
            "録音を5分ずつ、いくつか同時に処理するようにしました。長い講義でも早く終わります。"
        ),
        fixed = listOf(
            "混み合って文字起こしが断られたとき、少し待って自動でやり直すようにしました。"
        )
    ),
    ReleaseNote(
        version = "v11.54",
        date = "2026年11月20日",
        summary = "リアルタイム文字起こしが、途中で抜けにくくなりました。",
        improved = listOf(
            "小さい声や遠い席の声も拾いやすくしました。保存される録音そのものは変わりません。",
            "話の途中のちょっとした間で、文が切れにくくしました。"
        ),
        fixed = listOf(
            "5分の区切りや電波が途切れたときに、直前の言葉が抜けていたのを直しました。",
            "電波が悪いところで、文字起こしが止まったままになることがあったのを直しました。"
        )
    ),
    ReleaseNote(
        version = "v11.53",
        date = "2026年11月20日",
        summary = "リアルタイム文字起こしが途中で止まる問題を直しました。",
        improved = listOf(
            "長い録音でも、同じ文が重ならずに最後まで続くようにしました。",
            "認識中の文字に入る余計なスペースを消しました。"
        ),
        fixed = listOf(
            "v11.52で、文字起こしが途中で止まることがあったのを直しました。"
        )
    ),
    ReleaseNote(
        version = "v11.52",
        date = "2026年11月20日",
        summary = "リアルタイム文字起こしで、同じ内容が何回も出る問題を直しました。",
        improved = emptyList(),
        fixed = listOf(
            "言い直した同じ話が、別の段落として何度も出ていたのを直しました。",
            "AIの返事が文字起こしに混ざることがあったのを直しました。"
        )
    ),
    ReleaseNote(
        version = "v11.51",
        date = "2026年11月20日",
        summary = "シラバスが開けないときに、別の探し方を出すようにしました。",
        improved = listOf(
            "教育サポートシステムにつながらないときは、大学の公開シラバス検索で探せるようにしました。",
            "つながらないときに「再読み込み」や「外部ブラウザで確認する」などのボタンを出すようにしました。"
        ),
        fixed = listOf(
            "教育サポートシステムのログインが切れやすかったのを直しました。"
        )
    ),
    ReleaseNote(
        version = "v11.50",
        date = "2026年11月20日",
        summary = "最初のテーマを「つくえ」にして、はじめの設定ガイドを作り直しました。",
        improved = listOf(
            "最初から「つくえ」テーマになります。ほかのテーマを選んでいる人はそのままです。",
            "はじめの設定を4ステップにしました。「その他 → はじめの設定ガイド」でいつでも見られます。",
            "リアルタイム文字起こしを、時刻ごとの段落で読めるようにしました。"
        ),
        fixed = listOf(
            "文字起こしの全文で、同じ文が2回出ることがあったのを直しました。"
        )
    ),
    ReleaseNote(
        version = "v11.49",
        date = "2026年11月20日",
        summary = "リアルタイム文字起こし中に録音を止めると、アプリが落ちることがあったのを直しました。",
        improved = emptyList(),
        fixed = listOf(
            "電波が不安定なときも、録音がきちんと止まるようにしました。"
        )
    ),
    ReleaseNote(
        version = "v11.48",
        date = "2026年11月19日",
        summary = "Gemini 4 とリアルタイム文字起こしに対応しました。",
        improved = listOf(
            "要約やレポート下書きのAIを Gemini 4 にしました。考える深さも選べます。",
            "講義録音で、話した内容をその場で文字にできるようになりました（プレミアム）。",
            "予定の日時の選び方、自分で追加した課題の編集、写真の添付（4枚まで）を使いやすくしました。"
        ),
        fixed = listOf(
            "Android 15/16 で、画面の端やキーボードに表示が重なっていたのを直しました。",
            "文字を大きくしたときに、入力欄などが見切れていたのを直しました。"
        )
    ),
    ReleaseNote(
        version = "v11.47",
        date = "2026年11月18日",
        summary = "つくえテーマのアイコンを描き直しました。",
        improved = listOf(
            "つくえテーマでは、天気やメニューのアイコンがテーマに合ったドット絵になります。",
            "課題を追加するときの科目選びで、科目名を検索できるようにしました。非表示にした科目は最初は出ません。",
            "プレミアムの要約と下書きレポートを GPT-6.2 Sol で作るようにしました。"
        )
    ),
    ReleaseNote(
        version = "v11.46",
        date = "2026年11月17日",
        summary = "細かな表示のずれを直しました。",
        improved = emptyList(),
        fixed = listOf(
            "アップデートのお知らせで、「再確認」と「更新する」のボタンの高さと位置がずれていたのを直しました。",
            "つくえテーマで登校・帰宅経路を開いたとき、公式検索の文字が枠に触れていたのを直しました。"
        )
    ),
    ReleaseNote(
        version = "v11.45",
        date = "2026年11月17日",
        summary = "ノートが使いやすくなり、時間割がテーマの色になりました。",
        improved = listOf(
            "科目の表示・非表示をスイッチ一つで切り替えられるようにしました。科目のノート画面の「…」からも隠せます。",
            "ノートの科目画面と学習ノートを整理し、文字と余白を読みやすくしました。",
            "時間割の授業の色を、テーマごとの色合いから作り直しました。",
            "文字サイズを変えると、枠やボタンも一緒に大きさが変わるようにしました。",
            "つくえテーマでは書体が BIZ UD ゴシックになります。",
            "アイコンを oldportal.example の小さなドットみかんにしました。"
        ),
        fixed = listOf(
            "登校・帰宅経路を開いたときに、見出しが崩れて表示される問題を直しました。",
            "タスク・科目・ノートの一覧の余白をそろえました。"
        )
    ),
    ReleaseNote(
        version = "v11.44",
        date = "2026年11月17日",
        summary = "みかんのアイコンに顔がつきました。",
        improved = listOf(
            "アプリアイコンのドットのみかんに、小さな目とほっぺを描き足しました。",
            "タスクの一覧を少し詰めて、1画面に多く並ぶようにしました。"
        )
    ),
    ReleaseNote(
        version = "v11.43",
        date = "2026年11月17日",
        summary = "oldportal.example と同じ「つくえ」テーマと、すっきりした画面に。",
        improved = listOf(
            "新しいテーマ「つくえ」を追加しました。oldportal.example と同じ紙・黒い線・みかん色の見た目で、書体は BIZ UD ゴシックです。「その他 → 外観・文字」から選べます。",
            "アプリアイコンを、PC版と同じドットのみかんにしました。",
            "ホームは日付と天気を一行にまとめ、予定・タスク・よく使う機能の順に並べました。",
            "タスクは1件を2行にまとめ、期限切れのまとめて完了は見出しの「…」メニューに移しました。",
            "時間割の自動の色を、うみ・つくえでも淡い色にしました。"
        ),
        fixed = listOf(
            "Moodle の課題名が「「課題（第6回目）」の」のように途中で切れて見える問題を直しました。",
            "科目・ノート・設定の一覧から、内容と合わない飾りのアイコンを外しました。"
        )
    ),
    ReleaseNote(
        version = "v11.42",
        date = "2026年11月14日",
        summary = "Windowsと同じ、手描きのみかんアイコンに。",
        improved = listOf(
            "アプリアイコンをWindows版と同じみかんの画像に変更しました。丸形や角丸のホーム画面でも見やすく表示します。"
        )
    ),
    ReleaseNote(
        version = "v11.41",
        date = "2026年11月14日",
        summary = "AI要約の待機を改善し、ログイン画面を見やすく。",
        improved = listOf(
            "はじめのログイン画面の見出し、入力欄、ボタンをアプリ全体のデザインに揃えました。"
        ),
        fixed = listOf(
            "AI要約が処理待ちのまま進まない問題に対応しました。通常・プレミアムそれぞれのモデルを維持しています。",
            "有効なプレミアム利用期限をAndroidで正しく読み取れない場合がある問題を修正しました。"
        )
    ),
    ReleaseNote(
        version = "v11.40",
        date = "2026年11月14日",
        summary = "好きな背景と、読みやすいノートに。",
        improved = listOf(
            "カスタムテーマで好きな画像を背景にできます。見本を確認しながら画像の薄さを調整できます。",
            "学習ノートは要約や詳細を読みやすく整理し、管理操作をメニューにまとめました。",
            "文字サイズとフォントの設定をタブに分け、「その他」の見出しと戻る操作の余白を整えました。"
        )
    ),
    ReleaseNote(
        version = "v11.39",
        date = "2026年11月14日",
        summary = "予定をすっきり、文字を自分の見やすい大きさに。",
        improved = listOf(
            "時間割は保存済みの内容を表示し、必要なときだけ同期します。取り込み後の更新操作は右上のメニューにまとめました。",
            "日別の予定を、日付と予定が読みやすいカード表示に整えました。",
            "みかんテーマの時間割は、明るい橙とクリーム色に淡い葉の緑を添えた配色にしました。自分で選んだ科目色は保持します。",
            "「その他 → 文字・表示」で、書体に加えて文字の大きさも選べるようになりました。"
        )
    ),
    ReleaseNote(
        version = "v11.38",
        date = "2026年11月14日",
        summary = "テーマの色を、時間割と編集画面にも自然に。",
        improved = listOf(
            "追加テーマの時間割を淡い科目色に調整しました。自分で選んだ科目色はそのまま使えます。",
            "テーマの名前を「つき」「ばら」に変更しました。選択済みの設定は引き継がれます。",
            "カスタム色は選んでいる途中も画面に反映されます。保存前に取り消すと元の配色に戻ります。"
        )
    ),
    ReleaseNote(
        version = "v11.37",
        date = "2026年11月14日",
        summary = "お気に入りの雰囲気と色を選べるようになりました。",
        improved = listOf(
            "うみ・みかんを主役に、新しいテーマとカスタム色を追加。見本を確認しながら選べます。",
            "選んだ配色を各画面に反映し、文字や操作の読みやすさを保ちました。"
        )
    ),
    ReleaseNote(
        version = "v11.36",
        date = "2026年11月13日",
        summary = "文字と余白を整え、毎日の画面を読みやすくしました。",
        improved = listOf(
            "標準フォントにIBM Plex Sans JPを採用。「その他 → 文字・表示」で、見本を見ながらNoto Sans JPや端末標準にも切り替えられます。",
            "ホームの予定、タスク、科目、ノートの見出しと余白を整理しました。",
            "録音画面やダイアログにも、選んだフォントを反映します。"
        )
    ),
    ReleaseNote(
        version = "v11.35",
        date = "2026年11月13日",
        summary = "毎日の予定確認と学習を、スマホで使いやすく整えました。",
        improved = listOf(
            "ホーム・タスク・科目・学習画面を整理。海・みかんテーマの配色、文字やボタンを見直しました。",
            "録音要約やメモから作ったノートを、同じアカウントのPCへ1件ずつ手動で送れます。",
            "メモからレポートの下書きを作成。背景の整理や事前質問にも対応しました。",
            "天気の詳細と登校・帰宅経路を見やすくし、「一本早く」「今から帰る」「時刻指定」を追加しました。",
            "時間割を手動で同期できるようにし、前期・後期・年間の単位を確認しやすくしました。",
            "PremiumとAI利用申請の案内を整理し、利用状態を確認しやすくしました。"
        ),
        fixed = listOf(
            "録音要約の再開・復旧を改善。要確認の項目や音声を整理するときも、取得済みの文字起こしを残します。",
            "時間割の同期に失敗した場合は保存済みの時間割を保持し、再試行やログインの案内を表示します。"
        )
    ),
    ReleaseNote(
        version = "v11.34",
        date = "2026年10月11日",
        summary = "録音中の文字起こしと音声ファイル送信を改善しました。",
        improved = listOf(
            "Geminiと5分分割に対応。録音中のAI送信をONにすると結果を保存して要約時に再利用。",
            "WAV・MP3などの音声形式に合う情報を付けてGeminiへ送信するよう修正。"
        )
    ),
    ReleaseNote(
        version = "v11.33",
        date = "2026年10月11日",
        summary = "録音中の文字起こしとGemini連携に対応しました。",
        improved = listOf(
            "文字起こしをCloudflare経由のGeminiへ変更。利用制限では待機して再試行。",
            "音声・動画は原則5分ごとに分割。",
            "録音画面で録音中のAI送信をONにすると、5分ごとの文字起こしを端末に保存し、要約時に再利用。"
        )
    ),
    ReleaseNote(
        version = "v11.32",
        date = "2026年10月6日",
        summary = "講義要約と学習ノートの読みやすさを改善しました。",
        improved = listOf(
            "文字起こし全文から要約し、離れた箇所の説明や訂正をまとめて整理。",
            "専門用語の誤変換を文脈から補正し、推定・補足を区別。短い録音は内容に応じて短く要約。",
            "学習ノートの本文を大きくし、行間・段落の余白・見出しと説明の配置を調整。"
        ),
        fixed = listOf(
            "AI利用の承認確認で、ログイン済みでも復元PINの不一致として機能が無効になる問題を修正。"
        )
    ),
    ReleaseNote(
        version = "v11.31",
        date = "2026年10月5日",
        summary = "スケジュール同期で予定が保存されない問題を修正しました。",
        improved = emptyList(),
        fixed = listOf(
            "大学の予定欄を正しく読み取り、今月と翌月の2か月分を保存。",
            "翌月の予定の読み込みを待ってから保存し、成功後に元のアプリ画面へ戻るよう改善。"
        )
    ),
    ReleaseNote(
        version = "v11.30",
        date = "2026年10月5日",
        summary = "予定同期・科目整理・タスク検索・教育サポートの表示を改善しました。",
        improved = listOf(
            "スケジュールを2か月分まとめて同期・保存し、過去の時間割が残る問題を修正。",
            "科目一覧と学習ノートで科目を非表示にし、学年・前期後期などで分類。非表示一覧から再表示可能。",
            "Moodleタスクに虫眼鏡からの検索・科目選択を追加。完了タスクを科目で絞り込み、最近完了した順に表示。",
            "教育サポート・履修登録の表示加工を解除し、大学側の表示と拡大操作を使用。同期用の処理は維持。",
            "一瞬で消える電車遅延情報を削除。経路や時刻表は維持。",
            "文字起こし以外のAI処理をGPT-6 Lunaへ統一し、Gemini連携を削除。"
        ),
        additional = listOf(
            "Android版の新規配布は一時停止しています。インストール済みの方はアプリ内で更新できます。"
        )
    ),
    ReleaseNote(
        version = "v11.29",
        date = "2026年8月14日",
        summary = "同期競合と完了操作の待ち時間を改善しました。",
        improved = listOf(
            "完了操作を画面へ即時反映し、保存・通知解除・クラウド送信はバックグラウンドで行います。",
            "Moodle同期と端末間同期の同時書き込みを直列化し、同じタスク一覧を安全に更新します。"
        ),
        fixed = listOf(
            "Moodleが一部のイベントしか返さない場合に、完了タスクが急に減ったり後から戻ったりする問題を修正しました。",
            "完了時に後続のタスク行をすべて再描画しないようにし、一覧移動の引っかかりを減らしました。"
        )
    ),
    ReleaseNote(
        version = "v11.28",
        date = "2026年8月12日",
        summary = "期限切れタスクの完了処理と同期の復活問題を修正しました。",
        improved = listOf(
            "個別完了と一括完了の保存処理をバックグラウンド化し、大量の期限切れタスクでも画面操作を止めないようにしました。",
            "完了操作を先に端末へ確定保存し、その後にタスク本体と通知を更新する耐障害設計へ変更しました。"
        ),
        fixed = listOf(
            "完了処理中の例外でアプリが終了する問題を防止しました。",
            "未送信の完了操作がある間は、サーバー上の古い未完了状態で端末を上書きしないよう修正しました。",
            "再起動や一時的な通信失敗のあとに期限切れタスクが復活する問題を修正しました。"
        )
    ),
    ReleaseNote(
        version = "v11.27",
        date = "2026年8月12日",
        summary = "期限切れタスクを安全に完了できるよう修正しました。",
        improved = listOf(
            "期限切れタスクの個別完了と一括完了を、まとめて1回で保存するよう改善しました。",
            "提出期限や受験期限など、同じMoodleイベントから作られた項目を一緒に完了します。"
        ),
        fixed = listOf(
            "期限切れタスクを完了にするとアプリが終了することがある問題を修正しました。",
            "完了した期限切れイベントが直後やMoodle再同期後に復活する問題を修正しました。"
        )
    ),
    ReleaseNote(
        version = "v11.26",
        date = "2026年8月8日",
        summary = "完了したタスクが戻らない、軽くて確実な端末間同期へ更新しました。",
        improved = listOf(
            "Moodleから課題が一時的に消えたりURLが変わったりしても、完了状態を保持します。",
            "Android版とPC版の変更を小さな差分だけで同期し、オフライン中の操作も接続後に自動送信します。",
            "手動の「今すぐ同期」は残し、起動・復帰時にも未反映の変更を確認できます。"
        ),
        fixed = listOf(
            "完了タスクがMoodle再取得後に未完了へ戻る問題を修正しました。",
            "Androidから同期した際にPC版専用の設定が失われる問題を修正しました。",
            "ノート全体を毎回転送せず、変更したノートと圧縮した文字起こしだけを同期するよう改善しました。"
        )
    ),
    ReleaseNote(
        version = "v11.25",
        date = "2026年8月5日",
        summary = "PC版と共通のWadaPoアカウントへ移行し、大学メールで安全に同期できるようにしました。",
        improved = listOf(
            "大学メールアドレスによる新規登録・メール確認・ログインに対応しました。",
            "同じWadaPoアカウントで、Android版とPC版のタスクや学習ノートを同期できます。",
            "AI利用の本人確認もWadaPoアカウントへ統一しました。"
        ),
        fixed = listOf(
            "新規利用者やアカウント移行済みの利用者に、復元PINの設定欄が表示され続ける問題を解消しました。",
            "認証情報をAndroid Keystoreで暗号化し、端末バックアップへ含めないようにしました。"
        ),
        additional = listOf(
            "以前の学籍番号と4桁PINによるバックアップは、ログイン後の「旧方式からのデータ移行」から一度だけ引き継げます。"
        )
    ),
    ReleaseNote(
        version = "v11.24",
        date = "2026年7月24日",
        summary = "端末間同期の通信を大幅に抑え、必要なときだけ最新データを取り込むよう改善しました。",
        improved = listOf(
            "ホームを開いたままでも、45秒ごとのフル同期を行わないようにしました。",
            "起動時と編集後の同期は維持し、連続した編集はまとめて1回だけ同期します。",
            "アプリを開いたままの場合は15分ごとに小さな更新情報だけを確認し、別端末の変更があるときだけ同期します。"
        ),
        fixed = listOf(
            "変更がない状態でもバックアップを繰り返し取得・保存してしまう問題を修正しました。"
        ),
        additional = listOf("手動の「今すぐ同期」は、これまでどおりすぐに端末間同期を実行できます。")
    ),
    ReleaseNote(
        version = "v11.23",
        date = "2026年7月20日",
        summary = "アプリ内アップデートの配布先をWadaPoの新しい配布サイトへ移しました。",
        improved = listOf(
            "更新用APKをCloudflareから取得するように変更しました。",
            "ダウンロードしたAPKのSHA-256を確認してから、Androidのインストール画面を開きます。",
            "更新方法はこれまでと同じで、アプリ内の案内から進められます。"
        ),
        additional = listOf("今回の更新後は、旧更新ストレージを使わずに次のバージョンを受け取れます。")
    ),
    ReleaseNote(
        version = "v11.22",
        date = "2026年7月12日",
        summary = "デスクトップ版の完成に合わせて、端末間のデータ同期に対応しました。",
        improved = listOf(
            "スマートフォン版とデスクトップ版のタスクや学習ノートを、同じアカウントで同期できるようにしました。",
            "アプリ起動時や利用中にクラウド上のデータを取り込み、端末側の変更と安全に統合します。",
            "複数端末で更新が重なった場合も、更新日時をもとに新しい内容を反映します。"
        ),
        additional = listOf("端末間同期には、学籍番号と復元PINの設定が必要です。")
    ),
    ReleaseNote(
        version = "v11.20",
        date = "2026年6月7日",
        summary = "Moodle動画要約前の通知案内を、テーマに合わせたデザインにしました。",
        improved = listOf(
            "通知許可の確認画面をAndroid標準の見た目から、WadaPo内のカード型ダイアログに変更しました。",
            "海テーマでは青系、みかんテーマではオレンジ系のアクセントで表示されます。"
        ),
        fixed = listOf("通知案内だけがアプリ全体の見た目から浮いて見える状態を整えました。")
    ),
    ReleaseNote(
        version = "v11.19",
        date = "2026年6月7日",
        summary = "通知をブロック済みの端末で、Moodle動画要約の開始案内を分かりやすくしました。",
        improved = listOf(
            "過去に通知を許可しない設定にしていた場合は、通知許可ボタンではなく設定画面への案内を表示するようにしました。",
            "設定を開かずに、通知なしで動画要約を開始することもできます。"
        ),
        fixed = listOf("「許可して開始」を押したのに通知なしで開始したように見える表示を修正しました。")
    ),
    ReleaseNote(
        version = "v11.18",
        date = "2026年6月7日",
        summary = "Moodle動画要約を始める前に、通知許可を確認できるようにしました。",
        improved = listOf(
            "通知を許可していない端末では、Moodle動画要約の開始前に確認ダイアログを表示するようにしました。",
            "通知を許可すると、バックグラウンドで進む要約の進行状況や完了が分かりやすくなります。",
            "通知を許可しない場合でも、動画要約そのものはこれまで通り開始できます。"
        ),
        fixed = listOf("アプリ起動直後に通知許可を求めるのではなく、必要になる操作の直前にだけ案内する形にしました。")
    ),
    ReleaseNote(
        version = "v11.17",
        date = "2026年6月7日",
        summary = "Moodle動画要約後の一時データを自動で整理するようにしました。",
        improved = listOf(
            "Moodle動画要約で使った一時音声を、ノート保存後や完了確認時に整理し、アプリ容量が増え続けにくくしました。",
            "過去に残っていた一時音声や途中保存ファイルも、アプリ起動時に自動で掃除するようにしました。",
            "失敗直後の再試行に必要な音声はしばらく残し、すぐに作り直せる流れは保つようにしました。"
        ),
        fixed = listOf(
            "同じ動画のノートが既にある場合に、音声だけ保存されて残ることがある問題を修正しました。",
            "古い失敗ジョブや途中保存ファイルが残り、アプリ容量が大きく見えることがある問題を改善しました。"
        )
    ),
    ReleaseNote(
        version = "v11.16",
        date = "2026年6月4日",
        summary = "学習ノートのまとめ作成と復習済み表示をわかりやすくしました。",
        improved = listOf(
            "ノートタブの授業回エリアから、保存済みノートを手動でまとめる導線を見つけやすくしました。",
            "保存済みノート側にも複数ノートをまとめる入口を追加し、2件以上選んでまとめを作れることが伝わりやすくなりました。",
            "復習済みにしたまとめノートを、復習済みのまとめとして表示し、中の単体ノートも展開して確認できるようにしました。"
        ),
        fixed = listOf("手動まとめ案内カードのタイトルと本文の余白を調整しました。")
    ),
    ReleaseNote(
        version = "v11.15",
        date = "2026年6月4日",
        summary = "Moodle・学習ノートまわりの使いやすさを整えました。",
        improved = listOf(
            "Moodleの小テスト画面でも、上部の「小テスト」補助ボタンが消えないようにしました。",
            "小テスト補助の「ノートから根拠を探す」を、答え・理由・ノート内の根拠がわかりやすく出る形に調整しました。",
            "学習ノートや更新ログ画面の「ホームへ」「その他へ」を押しやすくし、端末上部と干渉しにくい位置に調整しました。",
        ),
        fixed = listOf(
            "不要になっていたMoodle未読通知を停止しました。",
            "使っていない古い掲示板UIを削除し、掲示板はWebViewで公式画面を開く形に整理しました。",
            "文字化けした通知や古い画面へ飛ぶ可能性があった導線を整理しました。"
        )
    ),
    ReleaseNote(
        version = "v11.14",
        date = "2026年6月3日",
        summary = "ログインが必要な画面を開く流れを、もう一度押さなくても進めるようにしました。",
        improved = listOf(
            "これまでは、時間割からシラバスを開こうとしてログインが必要になると、ログイン後に教育サポートシステムのホームへ戻り、アプリ側でもう一度同じ科目を押す必要がありました。",
            "今回からは、ログイン前に開こうとしていた画面をアプリが覚えておき、ログイン後にホームへ戻された場合でも、そのまま元のシラバス検索や成績・掲示板などの画面をもう一度開くようにしました。",
            "シラバス検索では、科目名や教員名などの検索条件も引き継ぐため、ログイン後にそのまま検索結果へ進みやすくなりました。"
        ),
        fixed = listOf("ログアウト後やログイン画面への移動中に、ログイン案内が短時間に何度も表示されることを抑えました。")
    ),
    ReleaseNote(
        version = "v11.12",
        date = "2026年5月29日",
        summary = "期限切れタスク整理ボタンの位置を調整しました。",
        improved = listOf(
            "期限切れタスクを一括で完了にするボタンを、Moodle画面上部ではなく「期限切れ」カードの右上に移動しました。",
            "期限切れタスクがある場所でだけ操作できるようにし、画面上部をすっきりさせました。"
        )
    ),
    ReleaseNote(
        version = "v11.11",
        date = "2026年5月28日",
        summary = "期限切れタスクをまとめて整理できるようにしました。",
        improved = listOf(
            "Moodleタスク画面の右上に、期限切れタスクを一括で完了にする小さなボタンを追加しました。",
            "対象は未完了かつ期限日時を過ぎたタスクだけに限定し、未来のタスクや期限日時のないタスクは変更しないようにしました。"
        )
    ),
    ReleaseNote(
        version = "v11.10",
        date = "2026年5月28日",
        summary = "新しく使い始めたときのMoodleタスク表示を整理しました。",
        improved = listOf(
            "初回のMoodle同期では、すでに期限切れになっているMoodleタスクを未完了タスクに追加しないようにしました。",
            "既存ユーザーの期限切れタスクや手動タスクはそのまま残るよう、初回同期時だけに限定して処理します。"
        )
    ),
    ReleaseNote(
        version = "v11.9",
        date = "2026年5月28日",
        summary = "AI Plusの利用申請まわりを確認しやすくしました。",
        improved = listOf(
            "AI Plusの利用申請を送信できたあと、同じ学籍番号では申請ボタンを再度押せないようにしました。",
            "申請済みの場合は、送信済みであることと遠隔開放の確認待ちであることが分かる表示にしました。"
        ),
        fixed = listOf("利用申請で学籍番号が正しく送られている場合は、サーバー側で受け付けられることを確認しました。")
    ),
    ReleaseNote(
        version = "v11.8",
        date = "2026年5月28日",
        summary = "ノートとバックアップまわりを中心に、使いやすさと安定性を改善しました。",
        improved = listOf(
            "レポート素材パックを一度作成したあとも、ノート画面から保存済みの内容を開いて確認できるようにしました。",
            "複数動画のまとめノートにもレポート素材パックを追加し、授業回全体からレポートに使える材料をまとめられるようにしました。",
            "まとめノートを復習済みにすると、含まれる各動画ノートもまとめて復習済みになるようにしました。",
            "まとめノート内の各動画を、一覧から個別に復習済みへ切り替えられるようにしました。"
        ),
        fixed = listOf(
            "復元バックアップの表示日時が、実際の最終保存日時ではなく古い自動保存日時に見えることがある問題を修正しました。",
            "シーサイドテーマを選んでいても、ノート画面がみかんテーマで表示されることがある問題を修正しました。",
            "一部の完了済みMoodleタスクが、重複して未完了タスクとして戻ることがある問題を修正しました。",
            "AI機能の遠隔開放を確認できないことがある問題を修正しました。"
        )
    ),
    ReleaseNote(
        version = "v11.7",
        date = "2026年5月27日",
        summary = "Moodle動画要約の完了後表示をさらに安定させました。",
        improved = listOf(
            "Moodle動画要約でノート作成が完了しているのに、元の動画画面で処理中表示が残ることがある問題を補正しました。",
            "保存済みノートIDが確認できる場合は、途中ステータスに見えていても完了済みとして扱うようにしました。",
            "v11.5など少し前の共有版からでも、最新のv11.7へ直接更新できるか確認しやすい更新です。"
        ),
        fixed = listOf("Moodle動画要約の画面復帰時に、古い進行中状態を拾って再試行できなくなる可能性を減らしました。")
    ),
    ReleaseNote(
        version = "v11.6",
        date = "2026年5月27日",
        summary = "Moodle動画要約とレポート素材パックを使いやすくしました。",
        improved = listOf(
            "Moodle動画から作るノート名に、科目名ではなく動画リンクの題名を使いやすくしました。",
            "長いMoodle動画の音声保存中に通信が一時的に止まっても、同じ断片を自動で再取得して続行しやすくしました。",
            "レポート素材パックは開始、処理中、レビュー、コピーの流れが分かる画面にしました。",
            "海テーマとみかんテーマに合わせて、素材パック作成中の待機表示に遊び心を加えました。"
        ),
        fixed = listOf(
            "動画要約に失敗したのに処理中表示のまま残り、再試行できないことがある問題を修正しました。",
            "Moodle動画要約後の画面から、不要になった「保存したノートを見る」ボタンを削除しました。"
        )
    ),
    ReleaseNote(
        version = "v11.5",
        date = "2026年5月27日",
        summary = "更新ログと遠隔更新の運用を分かりやすく整えました。",
        improved = listOf(
            "更新画面に表示する文章を、利用者向けに分かりやすい内容へ見直しました。",
            "今後の更新で、変更点・追加機能・修正内容を整理して表示しやすくしました。",
            "問題があった更新から安定版へ戻せるよう、緊急修正版を配信するための運用を整えました。"
        ),
        fixed = listOf(
            "更新ログに開発者向けの内容が混ざり、利用者には分かりにくくなる問題を改善しました。",
            "遠隔更新で表示する更新内容が途中で省略されることがある問題を修正しました。"
        ),
        additional = listOf("Androidの仕様上、古いバージョンへ直接戻すのではなく、安定版相当を新しい更新として配信する方式で対応します。")
    ),
    ReleaseNote(
        version = "v11.4",
        date = "2026年5月27日",
        summary = "録音要約とタスク管理を、より安心して使えるように改善しました。",
        improved = listOf(
            "録音データを一時保存できるようにし、失敗した時や後から作り直したい時に使いやすくしました。",
            "保存済み録音の一覧から、録音日時・長さ・科目・サイズを確認できるようにしました。",
            "録音データの保存期間を選べる設定を追加しました。"
        ),
        fixed = listOf(
            "録音要約でノート作成後に音声データが削除されることがある問題を修正しました。",
            "保存済み録音を削除した時、一覧にすぐ反映されるようにしました。",
            "期限切れのタスクを未完了に戻すと、タスク一覧から消えることがある問題を修正しました。",
            "7日以内のタスク数に、期限切れで未完了のタスクも含まれるようにしました。"
        ),
        additional = listOf("録音データは保存期間を過ぎると整理されます。残しておきたい場合は、保存期間を長めに設定してください。")
    ),
    ReleaseNote(
        version = "v11.2",
        date = "2026年5月25日",
        summary = "v11.1からアプリ内更新できるか確認するためのテスト更新です。",
        improved = listOf(
            "v11.1を手動配布した端末で、アプリ内アップデート表示からv11.2へ更新できるか確認します。",
            "更新カードの文言を実用寄りに整え、タイトルからavailable表記を外しました。"
        ),
        fixed = listOf("更新カード上部の演出文を「アップデートがあります」に変更しました。")
    ),
    ReleaseNote(
        version = "v11.1",
        date = "2026年5月25日",
        summary = "新しい更新画面を実際に確認するためのテスト更新です。",
        improved = listOf(
            "v11.0に入れた海テーマ・みかんテーマ対応の更新カードで、このv11.1更新を表示できるか確認します。",
            "アプリ内アップデートの表示、ダウンロード、インストールまでの流れを再確認します。"
        ),
        fixed = listOf("更新画面の見た目は現在インストール済みのアプリ側で描画されるため、v11.0からv11.1へ上げる形でテストできるようにしました。")
    ),
    ReleaseNote(
        version = "v11.0",
        date = "2026年5月25日",
        summary = "アプリ内アップデート画面を、テーマに合わせて見やすくしました。",
        improved = listOf(
            "更新通知を海テーマ・みかんテーマそれぞれの雰囲気に合わせたデザインに変更しました。",
            "現在のバージョンと新しいバージョン、更新内容の要点をホーム上部で確認しやすくしました。",
            "v10.9からv11.0へのアプリ内更新テスト用バージョンです。"
        ),
        fixed = listOf("更新表示がシンプルすぎて内容を把握しにくかったため、通知カード内に更新メモと状態表示をまとめました。")
    ),
    ReleaseNote(
        version = "v10.9",
        date = "2026年5月25日",
        summary = "アプリ内アップデートの表示をホーム上部だけに整理しました。",
        improved = listOf(
            "更新がある時だけホーム上部にアップデート通知を表示します。",
            "その他タブのアップデート確認カードを削除しました。",
            "v10.8からアプリ内アップデートでこのバージョンへ更新できるか確認するための更新です。"
        ),
        fixed = listOf("更新確認の入口をシンプルにし、古いバージョンの時だけ目立つ表示にしました。")
    ),
    ReleaseNote(
        version = "v10.8",
        date = "2026年5月25日",
        summary = "アプリ内アップデートの動作確認用バージョンです。",
        improved = listOf(
            "v10.7からアプリ内アップデートでこのバージョンへ更新できるか確認するための更新です。",
            "アップデート通知、APKダウンロード、SHA-256検証、インストール画面起動の流れを確認できます。"
        ),
        fixed = listOf("機能変更は最小限で、更新経路の確認を目的としています。")
    ),
    ReleaseNote(
        version = "v10.7",
        date = "2026年5月25日",
        summary = "共有版をアプリ内から更新できる準備を入れました。",
        improved = listOf(
            "共有版のみ、ホーム上部にアップデート通知を表示できるようにしました。",
            "その他タブにアップデート確認カードを追加しました。",
            "Supabase Storageのlatest.jsonを見て、最新版のAPKを取得できる仕組みを入れました。",
            "APKをダウンロードした後、SHA-256で検証してからAndroidのインストール画面を開くようにしました。"
        ),
        fixed = listOf(
            "Playストアを使わなくても、今後はAPKを毎回直接送らずに更新できる運用へ移行しやすくしました。",
            "今回だけはアプリ内アップデート機能を配るため、v10.7 APKの手動インストールが必要です。"
        )
    ),
    ReleaseNote(
        version = "v10.6",
        date = "2026年5月25日",
        summary = "Moodleタスクとスケジュール表示の不具合を整理しました。",
        improved = listOf(
            "Moodleカレンダーの開始イベントを課題として扱わないようにし、開始通知だけのタスクが残らないようにしました。",
            "期限切れ・完了済み・開始イベントが未完了タスクとして混ざりにくいよう、タスク読み込みと通知対象を整理しました。",
            "通学・帰宅提案の「行き」はその日の最初の対面授業基準で固定し、現在時刻で変わる挙動は「今すぐ」だけにしました。",
            "スケジュールカードを影なし・薄い淵ありの見た目に変更しました。",
            "経済学入門の小テスト自動生成を停止し、Moodle公式カレンダーに出たタスクだけ取得する形にしました。"
        ),
        fixed = listOf(
            "古い経済学入門の自動生成タスクが残っている場合は、次回読み込みや同期時に削除されるようにしました。",
            "経済学入門の自動生成ロジック自体はフラグで戻せる形で残し、必要になった時に安全に復活できるようにしました。",
            "共有版Releaseビルドで構文とユニットテストが通る状態を確認しました。"
        )
    ),
    ReleaseNote(
        version = "v10.5",
        date = "2026年5月25日",
        summary = "Moodleタスクの状態管理を整理した更新です。",
        improved = listOf(
            "過去の誤完了を直すための一時的な自動修復処理を削除しました。",
            "タスク読み込み時に保存済み状態を勝手に書き換える要素を減らしました。",
            "経済学入門の小テスト自動生成を止め、完了済みタスクの同期後引き継ぎは残しています。",
            "スケジュールカードは影なし・薄い淵ありの表示に調整しました。"
        ),
        fixed = listOf("完了済み・未完了の状態が古い修復処理に巻き込まれる可能性を下げました。",
            "共有版releaseビルドで構文とユニットテストが通る状態を確認しました。")
    ),
    ReleaseNote(
        version = "v10.4.1",
        date = "2026年5月24日",
        summary = "更新後の初回起動で更新ログが表示されない問題を修正しました。",
        improved = listOf(
            "既存ユーザーがアップデートした場合、更新ログを初回起動時に自動表示するようにしました。",
            "新規インストール直後は初期設定を邪魔しないよう、更新ログの自動表示を抑えます。",
            "Moodle同期でタスクのURLやキーが変わっても、ユーザーが完了にした状態を引き継ぐようにしました。"
        ),
        fixed = listOf("更新ログの既読バージョンが未記録の既存ユーザーを、初回インストール扱いしてしまう判定を修正しました。",
            "完了済みにしたMoodleタスクが締切当日に未完了タスクとして復活する問題を修正しました。")
    ),
    ReleaseNote(
        version = "v10.4",
        date = "2026年5月24日",
        summary = "Moodleタスクと動画要約まわりを重点的に修正した更新です。",
        improved = listOf(
            "Moodleの科目ページへ飛んだあと、タスク名や締切日から対象回の上部へ自動で寄せるようにしました。",
            "Microsoft 365 / Teams / SharePoint / Streamの動画リンクは、WebViewではなく外部ブラウザ・アプリで開くようにしました。",
            "動画要約・録音要約の通知を、準備中、文字起こし中、要約中、保存中で分かるようにしました。",
            "失敗した要約をやり直すとき、成功済みの文字起こしやチャンクは残して失敗部分だけ再試行する設計にしました。",
            "その他タブに、この更新ログ画面を追加しました。"
        ),
        fixed = listOf("未完了のMoodleタスクが勝手に完了済みになる原因を修正しました。",
            "宇宙開発論以外でも同じ誤完了が起きないよう、完了判定を個別タスク単位に変更しました。",
            "過去の誤判定で完了済みになった未来・未期限のMoodleタスクを、初回起動時に未完了へ戻す修復処理を入れました。",
            "経済学入門など、一部タスクからMoodle全体ホームへ飛んでしまうケースを科目ページまたは検索へ逃がすようにしました。",
            "古いMoodle動画要約Workerが残って通知とAPI呼び出しを繰り返す問題を止めました。",
            "同じ動画・録音の要約を再実行したとき、重複ジョブと残留通知が増えにくいようにしました。"),
        additional = listOf("要約ジョブの一覧、キャンセル、再開状態の可視化は今後の改善候補です。")
    ),
    ReleaseNote(
        version = "v10.3",
        date = "2026年5月",
        summary = "共有版で使いやすくするための調整と、Moodle連携の安定化を進めました。",
        improved = listOf(
            "共有版のAI機能ロック・解除まわりを整理しました。",
            "Moodleタスク同期と手動タスク管理を、その他タブから扱いやすくしました。",
            "通学提案と南海時刻表設定を、必要なときだけ展開する形にしました。"
        ),
        fixed = listOf("共有版と個人版で表示すべき設定が混ざりにくいようにしました。",
            "MoodleカレンダーURL設定後の同期導線を調整しました。")
    ),
    ReleaseNote(
        version = "v10.2",
        date = "2026年5月",
        summary = "動画要約と録音要約を、授業ノートとして残しやすくしました。",
        improved = listOf(
            "Moodle動画の要約結果を学習ノートへ保存できるようにしました。",
            "録音要約から、重要語句、復習チェック、詳細要約を作れるようにしました。",
            "科目別・授業回別にノートを見返せる画面を整えました。"
        ),
        fixed = listOf("長い音声・動画で処理が途中停止しやすい箇所を分割処理へ寄せました。",
            "ノート表示で空欄が多いときの見え方を調整しました。")
    ),
    ReleaseNote(
        version = "v10.1",
        date = "2026年春",
        summary = "ホーム画面、タスク、時間割、学習ノートをまとめたハブ体験を強化しました。",
        improved = listOf(
            "ホームに今日の予定、重要タスク、天気、通学の提案をまとめました。",
            "Moodleタスクと手動タスクを同じ一覧で扱えるようにしました。",
            "テーマ切り替えと季節テーマの自動適用を追加しました。"
        ),
        fixed = listOf("タブ移動時の表示崩れや余白を調整しました。",
            "タスク一覧の並び順と重要表示を見直しました。")
    ),
    ReleaseNote(
        version = "v10.0",
        date = "2026年春",
        summary = "WadaPoを日常利用向けの大学ポータルアプリとして大きく作り直しました。",
        improved = listOf(
            "教育サポートシステム、Moodle、時間割、成績、掲示、学習支援をハブに集約しました。",
            "Moodleカレンダーから課題や小テストを同期できるようにしました。",
            "スマホ学生証、履修登録、休講補講、施設予約などの入口を整理しました。"
        ),
        fixed = listOf("大学ポータル内リンクの遷移をアプリ内ブラウザで扱いやすくしました。",
            "初期設定と共有利用時の案内を整えました。")
    ),
    ReleaseNote(
        version = "v9.x以前",
        date = "これまで",
        summary = "基本機能を積み上げて、現在のハブ型アプリの土台を作った時期です。",
        improved = listOf(
            "教育サポートシステムとMoodleをアプリ内から開けるようにしました。",
            "時間割、成績、掲示など、よく使う大学機能へのショートカットを増やしました。",
            "画面デザインとログイン後の戻り先を少しずつ調整しました。"
        )
    )
)
