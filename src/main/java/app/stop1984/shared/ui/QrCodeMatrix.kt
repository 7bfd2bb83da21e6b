/*
 * A QR code as a grid of dark (true) and light cells, stored row by row; the desktop builds it
 * from the pairing payload and the onboarding screen draws it.
 */
package app.stop1984.shared.ui

class QrCodeMatrix(val width: Int, val height: Int, private val cells: BooleanArray) {
    init {
        require(cells.size == width * height) { "QR matrix needs width * height cells" }
    }

    operator fun get(x: Int, y: Int): Boolean = cells[y * width + x]
}
