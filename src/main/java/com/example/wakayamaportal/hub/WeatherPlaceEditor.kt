/*
 * Looks up named places for a weather location and lets the user pick, replace or remove one in a
 * dialog. searchWeatherPlaces tries the GSI address search, falls back to Open-Meteo geocoding,
 * and fetches each response through httpGet, whose body read is capped by readBytesLimited.
 * WeatherPlaceEditor runs a search on the IO dispatcher, lists the candidates as buttons, and
 * passes the chosen place, or null for deletion, to onSave. While a search runs, the busy flag
 * blocks editing, dismissing and starting another search.
 */
package com.example.wakayamaportal.hub

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.wakayamaportal.storage.SavedWeatherPlace
import com.example.wakayamaportal.ui.theme.AlertDialog
import com.example.wakayamaportal.ui.theme.Button
import com.example.wakayamaportal.ui.theme.OutlinedButton

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

internal fun searchWeatherPlaces(query: String): List<SavedWeatherPlace> {
    val trimmed = query.trim()
    // require throws with this message, which the editor shows as its error text; the length is
    // checked after trimming, so "  a  " is rejected.
    require(trimmed.length in 2..80) { "地名を2～80文字で入力してください。" }
    val encoded = URLEncoder.encode(trimmed, "UTF-8")
    // GSI address search first; Open-Meteo geocoding is used when it fails or finds nothing
    val gsi = runCatching {
        // Any exception in this block drops the whole GSI result to an empty list, even a bad
        // field or a failed validate on a single item, so Open-Meteo is then queried.
        val array = JSONArray(httpGet("https://msearch.gsi.go.jp/address-search/AddressSearch?q=$encoded"))
        (0 until minOf(array.length(), 8)).map { index ->
            val item = array.getJSONObject(index)
            val title = item.getJSONObject("properties").getString("title")
            val coords = item.getJSONObject("geometry").getJSONArray("coordinates")
            // GeoJSON coordinates are ordered longitude then latitude, so index 1 is the latitude
            // and index 0 the longitude.
            SavedWeatherPlace(title, "国土地理院", coords.getDouble(1), coords.getDouble(0)).also { it.validate() }
        }
    }.getOrDefault(emptyList())
    if (gsi.isNotEmpty()) return gsi

    // Unlike the GSI branch, failures here reach the caller; a response without a "results" array
    // yields an empty list.
    val openMeteo = JSONObject(
        httpGet("https://geocoding-api.open-meteo.com/v1/search?name=$encoded&count=8&language=ja&format=json")
    ).optJSONArray("results") ?: return emptyList()
    // The count=8 parameter in the URL limits this list, not the code; detail joins the non-blank
    // admin1 and country values with a space, for example "和歌山県 日本".
    return (0 until openMeteo.length()).map { index ->
        val item = openMeteo.getJSONObject(index)
        SavedWeatherPlace(
            name = item.getString("name"),
            detail = listOf(item.optString("admin1"), item.optString("country"))
                .filter { it.isNotBlank() }.joinToString(" "),
            latitude = item.getDouble("latitude"),
            longitude = item.getDouble("longitude")
        ).also { it.validate() }
    }
}

@Throws(IOException::class)
private fun httpGet(url: String): String {
    val connection = URL(url).openConnection() as HttpURLConnection
    connection.connectTimeout = 8_000
    connection.readTimeout = 12_000
    // With redirects off, a 3xx response falls outside 200..299 and is reported as a connection
    // failure.
    connection.instanceFollowRedirects = false
    try {
        val code = connection.responseCode
        // error throws IllegalStateException, not IOException, and its message reaches the editor.
        if (code !in 200..299) error("地点検索に接続できませんでした。")
        // Returning from inside use closes the stream first; the finally block then disconnects.
        connection.inputStream.use { return String(it.readBytesLimited(1_000_000), Charsets.UTF_8) }
    } finally {
        connection.disconnect()
    }
}

@Throws(IOException::class)
fun InputStream.readBytesLimited(limit: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(8192)
    while (true) {
        val count = read(buffer)
        if (count < 0) break
        // The check runs before the write, so a body of exactly limit bytes passes; with 995,000
        // bytes held, another 8,192-byte read throws.
        if (output.size() + count > limit) error("応答が大きすぎます。")
        output.write(buffer, 0, count)
    }
    return output.toByteArray()
}

@Composable
internal fun WeatherPlaceEditor(
    place: SavedWeatherPlace?,
    onDismiss: () -> Unit,
    onSave: (SavedWeatherPlace?) -> Unit,
    search: (String) -> List<SavedWeatherPlace> = ::searchWeatherPlaces,
    saveError: String? = null
) {
    // Only the query survives configuration changes; results, busy and error start fresh.
    var query by rememberSaveable { mutableStateOf(place?.name ?: "") }
    var results by remember { mutableStateOf(emptyList<SavedWeatherPlace>()) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        confirmButton = {
            OutlinedButton(onClick = onDismiss, enabled = !busy) { Text("閉じる") }
        },
        title = { Text("天気地点の設定") },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 420.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text("大学・現在地とは別に1地点を保存できます。")
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it.take(80); results = emptyList() },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                    label = { Text("市町村・地名") },
                    singleLine = true
                )
                Button(
                    onClick = {
                        busy = true
                        error = null
                        scope.launch {
                            // runCatching captures the search's exception, including the require
                            // message, so it can be shown; the state writes below run back in the
                            // composition's scope.
                            val result = withContext(Dispatchers.IO) { runCatching { search(query) } }
                            result.onSuccess {
                                results = it
                                if (it.isEmpty()) error = "候補が見つかりませんでした。都道府県名を付けて検索してください。"
                            }
                            result.onFailure { error = it.message ?: "検索できませんでした。" }
                            busy = false
                        }
                    },
                    enabled = !busy && query.trim().length >= 2
                ) { Text(if (busy) "検索中…" else "地点を検索") }
                (error ?: saveError)?.let {
                    // A search error takes precedence over saveError.
                    Text(it, color = MaterialTheme.colorScheme.error)
                }
                // Picking a candidate hands it straight to onSave; the dialog stays open until the
                // caller closes it.
                results.forEach { candidate ->
                    OutlinedButton(
                        onClick = { onSave(candidate) },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Column {
                            Text(candidate.name)
                            Text(candidate.detail, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
                // The delete button appears only when a place already exists, and sends null to
                // onSave.
                if (place != null) {
                    OutlinedButton(onClick = { onSave(null) }, enabled = !busy) { Text("この地点を削除") }
                }
            }
        }
    )
}
