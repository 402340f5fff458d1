/*
 * Renders 12x12 character stencils as pixel icons by drawing one square per filled cell in a
 * Compose DrawScope. Symbol stencils are single-colour: drawDeskGrid receives the rows and a tint,
 * and paints every cell that is not '.'. Weather goes through two steps: deskWeatherFor sorts
 * condition text into a DeskWeather bucket, then drawDeskWeather looks up that bucket's grid and
 * takes each cell's colour from the marker table. Both drawers size and centre the grid the same
 * way, so symbol and weather icons drawn in equal areas line up on the same pixel scale.
 */
package com.example.wakayamaportal.hub

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import kotlin.math.floor

// 12x12 shape stencils: every non-'.' cell is drawn in the caller's tint.
internal val DeskSymbolGrids: Map<UiSymbol, List<String>> = mapOf(
    UiSymbol.Home to listOf(".....XX.....","....XXXX....","...XX..XX...","..XX....XX..",".XX......XX.","XXXXXXXXXXXX",".X........X.",".X..XXXX..X.",".X..X..X..X.",".X..X..X..X.",".X..X..X..X.",".XXXXXXXXXX."),
    UiSymbol.Tasks to listOf("............",".XXXXXXXXXX.",".X........X.",".X......X.X.",".X.....XX.X.",".X.X..XX..X.",".X.XXXX...X.",".X..XX....X.",".X........X.",".X........X.",".XXXXXXXXXX.","............"),
    UiSymbol.Book to listOf("............",".XXXX..XXXX.","X....XX....X","X.XX.XX.XX.X","X....XX....X","X.XX.XX.XX.X","X....XX....X","X.XX.XX.XX.X","X....XX....X","XXXXXXXXXXXX",".....XX.....","............"),
    UiSymbol.Note to listOf(".XXXXXXX....",".X.....XX...",".X.....X.X..",".X.....XXXX.",".X........X.",".X.XXXXXX.X.",".X........X.",".X.XXXXXX.X.",".X........X.",".X.XXXX...X.",".X........X.",".XXXXXXXXXX."),
    UiSymbol.More to listOf("............","............","............","............","............",".XX..XX..XX.",".XX..XX..XX.","............","............","............","............","............"),
    UiSymbol.Plus to listOf("............",".....XX.....",".....XX.....",".....XX.....",".....XX.....","XXXXXXXXXXXX","XXXXXXXXXXXX",".....XX.....",".....XX.....",".....XX.....",".....XX.....","............"),
    UiSymbol.Search to listOf("..XXXX......",".X....X.....","X......X....","X......X....","X......X....","X......X....",".X....XX....","..XXXX.XX...","........XX..",".........XX.","..........XX","............"),
    UiSymbol.ChevronRight to listOf("............","...XX.......","....XX......",".....XX.....","......XX....",".......XX...","......XX....",".....XX.....","....XX......","...XX.......","............","............"),
    UiSymbol.Back to listOf("............","............","...X........","..XX........",".XX.........","XXXXXXXXXXXX","XXXXXXXXXXXX",".XX.........","..XX........","...X........","............","............"),
    UiSymbol.Calendar to listOf("..X......X..","XXXXXXXXXXXX","XXXXXXXXXXXX","X..........X","X.XX.XX.XX.X","X.XX.XX.XX.X","X..........X","X.XX.XX.XX.X","X.XX.XX.XX.X","X..........X","XXXXXXXXXXXX","............"),
    UiSymbol.Clock to listOf("...XXXXXX...","..X......X..",".X...XX...X.","X....XX....X","X....XX....X","X....XXXX..X","X..........X","X..........X",".X........X.","..X......X..","...XXXXXX...","............"),
    UiSymbol.Mic to listOf("....XXXX....","....X..X....","....X..X....","....X..X....","....X..X....","..X.XXXX.X..","..X......X..","...XX..XX...",".....XX.....",".....XX.....","...XXXXXX...","............"),
    UiSymbol.Folder to listOf("............","XXXXX.......","X...X.......","X...XXXXXXXX","X..........X","XXXXXXXXXXXX","X..........X","X..........X","X..........X","X..........X","XXXXXXXXXXXX","............"),
    UiSymbol.Edit to listOf(".........XX.","........X..X",".......X..X.","......X..X..",".....X..X...","....X..X....","...X..X.....","..X..X......",".X..X.......",".XXX........","XXX.........","............"),
    UiSymbol.Settings to listOf("....X..X....","..XXXXXXXX..",".XX......XX.",".X..XXXX..X.","XX.X....X.XX",".X.X....X.X.",".X.X....X.X.","XX.X....X.XX",".X..XXXX..X.",".XX......XX.","..XXXXXXXX..","....X..X...."),
    UiSymbol.Refresh to listOf("....XXXX....","..XX....XX.X",".X........XX",".X.......XXX","X...........","X...........","...........X","...........X","XXX.......X.","XX........X.","X.XX....XX..","....XXXX...."),
    UiSymbol.Cloud to listOf("............","............","............","....XXXX....","...X....X...",".XXX.....XX.","X..........X","X..........X","X..........X",".XXXXXXXXXX.","............","............"),
    UiSymbol.Sun to listOf(".....XX.....",".X...XX...X.","..X......X..","....XXXX....","...X....X...","XX.X....X.XX","XX.X....X.XX","...X....X...","....XXXX....","..X......X..",".X...XX...X.",".....XX....."),
    UiSymbol.Close to listOf("............",".XX......XX.","..XX....XX..","...XX..XX...","....XXXX....",".....XX.....","....XXXX....","...XX..XX...","..XX....XX..",".XX......XX.","............","............"),
    UiSymbol.Check to listOf("............","............","...........X","..........XX",".........XX.","X.......XX..","XX.....XX...",".XX...XX....","..XX.XX.....","...XXX......","....X.......","............"),
    UiSymbol.Grid to listOf("............",".XXXX..XXXX.",".X..X..X..X.",".X..X..X..X.",".XXXX..XXXX.","............","............",".XXXX..XXXX.",".X..X..X..X.",".X..X..X..X.",".XXXX..XXXX.","............"),
    UiSymbol.University to listOf("............","............",".....XX.....","...XX..XX...",".XX......XX.","X..........X",".XX......XX.","..XXXXXXXX.X","..X......X.X","..X......X.X","...XXXXXX..X","............"),
    UiSymbol.Shield to listOf("...XXXXXX...","..X......X..","..X......X..","..X......X..","XXXXXXXXXXXX","X..........X","X....XX....X","X....XX....X","X....XX....X","X..........X","XXXXXXXXXXXX","............"),
    UiSymbol.ArrowUp to listOf(".....XX.....","....XXXX....","...XXXXXX...","..XX.XX.XX..",".XX..XX..XX.",".....XX.....",".....XX.....",".....XX.....",".....XX.....",".....XX.....",".....XX.....","............"),
    UiSymbol.ArrowDown to listOf("............",".....XX.....",".....XX.....",".....XX.....",".....XX.....",".....XX.....",".....XX.....",".XX..XX..XX.","..XX.XX.XX..","...XXXXXX...","....XXXX....",".....XX....."),
    UiSymbol.Play to listOf("............","..X.........","..XX........","..XXX.......","..XXXX......","..XXXXX.....","..XXXXXX....","..XXXXX.....","..XXXX......","..XXX.......","..XX........","..X........."),
    UiSymbol.Pause to listOf("............","..XXX..XXX..","..XXX..XXX..","..XXX..XXX..","..XXX..XXX..","..XXX..XXX..","..XXX..XXX..","..XXX..XXX..","..XXX..XXX..","..XXX..XXX..","..XXX..XXX..","............"),
    UiSymbol.Stop to listOf("............","............","..XXXXXXXX..","..XXXXXXXX..","..XXXXXXXX..","..XXXXXXXX..","..XXXXXXXX..","..XXXXXXXX..","..XXXXXXXX..","..XXXXXXXX..","............","............"),
    UiSymbol.Trash to listOf("....XXXX....","XXXXXXXXXXXX","............",".XXXXXXXXXX.",".X........X.",".X.X.XX.X.X.",".X.X.XX.X.X.",".X.X.XX.X.X.",".X.X.XX.X.X.",".X........X.",".XXXXXXXXXX.","............"),
    UiSymbol.Filter to listOf("............","XXXXXXXXXXXX",".X........X.","..X......X..","...X....X...","....X..X....","....X..X....","....X..X....","....X..X....","....X..X....","....XXXX....","............"),
    UiSymbol.Star to listOf(".....XX.....",".....XX.....","....XXXX....","XXXXXXXXXXXX",".XXXXXXXXXX.","..XXXXXXXX..","...XXXXXX...","...XXXXXX...","..XXX..XXX..","..XX....XX..",".X........X.","............"),
    UiSymbol.Link to listOf(".......XXXXX",".........XXX","........XX.X",".......XX..X","XXXXX.XX....","X....XX.....","X...........","X.........X.","X.........X.","X.........X.","XXXXXXXXXXX.","............"),
)

/**
 * The caller passes the rows, usually taken from DeskSymbolGrids. The centring assumes a 12x12
 * stencil, but the loops draw every row and column they are given. A larger grid would therefore
 * spill past the centred square to the right and bottom. A shorter row just leaves its trailing
 * cells empty.
 */
internal fun DrawScope.drawDeskGrid(rows: List<String>, tint: Color) {
    // The cell size is the largest whole number of pixels for which 12 cells fit the shorter side.
    // For example, a 40x30 area gives 30 / 12 = 2.5, which floors to 2. The lower bound of 1 keeps
    // areas under 12 px drawing 1 px cells, so the icon then overflows instead of vanishing.
    val cell = floor(size.minDimension / 12f).coerceAtLeast(1f)
    // The origin centres the 12-cell square, and flooring it keeps every rect edge on a
    // whole-pixel coordinate. With width 40 and cell 2: (40 - 24) / 2 = 8. When the area is
    // narrower than 12 px the origin goes negative, for example width 10 gives -1, and the icon
    // extends equally past both edges.
    val originX = floor((size.width - 12f * cell) / 2f)
    // With height 30 and cell 2: (30 - 24) / 2 = 3. So the 40x30 example draws a 24x24 icon
    // starting at (8, 3).
    val originY = floor((size.height - 12f * cell) / 2f)
    // The row index becomes the y offset and the column index the x offset, each scaled by cell.
    for (row in rows.indices) {
        val line = rows[row]
        for (column in line.indices) {
            // Any character other than '.' counts as filled, not only 'X'. Every filled cell gets
            // the same tint.
            if (line[column] != '.') drawRect(tint, Offset(originX + column * cell, originY + row * cell), Size(cell, cell))
        }
    }
}

/** Maps a Japanese weather condition text to an icon bucket; null is treated as empty. */
internal fun deskWeatherFor(conditionText: String?): DeskWeather {
    // Null and empty text both contain none of the keywords, so they fall through to Unknown.
    val condition = conditionText.orEmpty()
    // The first matching branch wins, so the order sets the priority: thunder, snow, rain, fog,
    // then the clear and cloudy checks. Text containing both "雨" and "雪" yields Snow, because the
    // snow test comes first. Text with "晴" and "くもり" yields PartlyCloudy, because the combined
    // test sits before the plain "晴" test. Text with "曇" alone reaches Cloudy.
    return when {
        "雷" in condition -> DeskWeather.Thunder
        "雪" in condition -> DeskWeather.Snow
        "雨" in condition -> DeskWeather.Rain
        "霧" in condition -> DeskWeather.Fog
        "晴" in condition && ("曇" in condition || "くもり" in condition) -> DeskWeather.PartlyCloudy
        "晴" in condition -> DeskWeather.Clear
        "曇" in condition || "くもり" in condition -> DeskWeather.Cloudy
        else -> DeskWeather.Unknown
    }
}

// Each marker character maps to a colour in DeskWeatherColors; '.' cells stay transparent.
internal val DeskWeatherGrids: Map<DeskWeather, List<String>> = mapOf(
    DeskWeather.Clear to listOf(
        ".....oo.....",
        ".o...oo...o.",
        "..o......o..",
        "....####....",
        "...#yyyy#...",
        "oo.#yyyy#.oo",
        "oo.#yyyy#.oo",
        "...#yyyy#...",
        "....####....",
        "..o......o..",
        ".o...oo...o.",
        ".....oo.....",
    ),
    DeskWeather.PartlyCloudy to listOf(
        "...o........",
        "o..o..o.....",
        ".o####o.....",
        ".#yyyy#.....",
        ".#yy#####...",
        ".#y#wwwww#..",
        "..##wwwwww#.",
        ".#wwwwwwwww#",
        "#wwwwwwwwww#",
        "#wwwwwwwwww#",
        ".##########.",
        "............",
    ),
    DeskWeather.Cloudy to listOf(
        "............",
        "............",
        "............",
        "....####....",
        "...#wwww#...",
        ".###wwwww##.",
        "#wwwwwwwwww#",
        "#wwwwwwwwww#",
        "#wwwwwwwwww#",
        ".##########.",
        "............",
        "............",
    ),
    DeskWeather.Fog to listOf(
        "............",
        "....####....",
        "...#wwww#...",
        ".###wwww###.",
        "#wwwwwwwwww#",
        ".##########.",
        "............",
        ".gggggggggg.",
        "............",
        "..gggggggggg",
        "............",
        "gggggggg....",
    ),
    DeskWeather.Rain to listOf(
        "............",
        "....####....",
        "...#wwww#...",
        ".###wwww###.",
        "#wwwwwwwwww#",
        "#wwwwwwwwww#",
        ".##########.",
        "..b...b...b.",
        ".b...b...b..",
        "............",
        "..b...b...b.",
        ".b...b...b..",
    ),
    DeskWeather.Snow to listOf(
        "............",
        "....####....",
        "...#wwww#...",
        ".###wwww###.",
        "#wwwwwwwwww#",
        "#wwwwwwwwww#",
        ".##########.",
        "..b.....b...",
        ".bcb...bcb..",
        "..b.....b...",
        ".....b......",
        "....bcb.....",
    ),
    DeskWeather.Thunder to listOf(
        "............",
        "....####....",
        "...#gggg#...",
        ".###gggg###.",
        "#gggggggggg#",
        "#gggggggggg#",
        ".####oo####.",
        ".....oo.....",
        "....oo......",
        "...ooooo....",
        ".....oo.....",
        "....o.......",
    ),
    DeskWeather.Unknown to listOf(
        "............",
        "...######...",
        "..##....##..",
        "..##....##..",
        ".......##...",
        "......##....",
        ".....##.....",
        ".....##.....",
        "............",
        ".....##.....",
        ".....##.....",
        "............",
    ),
)

/**
 * Colours for the weather grid markers. Any character missing from this map, '.' included, returns
 * null in drawDeskWeather and its cell is skipped. A marker misspelled in a grid therefore just
 * shows as transparent, with no error.
 */
private val DeskWeatherColors = mapOf(
    '#' to Color(0xFF161616),
    'o' to Color(0xFFF08A24),
    'y' to Color(0xFFFFD23F),
    'w' to Color(0xFFFFFDF6),
    'g' to Color(0xFF8A8478),
    'b' to Color(0xFF2F7FD0),
    'c' to Color(0xFF7CC4EE),
)

/**
 * Unlike drawDeskGrid, this looks up the grid itself from the enum value. It also colours each
 * cell by its marker rather than by one tint.
 */
internal fun DrawScope.drawDeskWeather(weather: DeskWeather) {
    // getValue throws if a DeskWeather has no entry. All eight enum values currently have grids,
    // so adding a new bucket also needs a new grid here.
    val rows = DeskWeatherGrids.getValue(weather)
    // This sizing matches drawDeskGrid: cell = floor(minDimension / 12), at least 1. Keeping the
    // two formulas identical keeps weather and symbol icons at the same scale in equal areas.
    val cell = floor(size.minDimension / 12f).coerceAtLeast(1f)
    // This centres horizontally with a floored, whole-pixel origin. A 48-wide area with cell 4
    // gives (48 - 48) / 2 = 0.
    val originX = floor((size.width - cell * 12f) / 2f)
    // This centres vertically the same way. For heights below 12 px the origin is negative.
    val originY = floor((size.height - cell * 12f) / 2f)
    // Each marker is looked up in DeskWeatherColors and drawn only when a colour exists. Within a
    // row, cells are drawn left to right, and rows top to bottom, but cells never overlap, so the
    // order does not change the picture.
    rows.forEachIndexed { row, line ->
        line.forEachIndexed { column, marker ->
            DeskWeatherColors[marker]?.let { color ->
                drawRect(
                    color = color,
                    topLeft = Offset(originX + column * cell, originY + row * cell),
                    size = Size(cell, cell),
                )
            }
        }
    }
}
