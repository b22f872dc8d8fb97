/*
 * Holds one chart point: a position index, a text x and an integer y.
 */
package ir.norsaza.daramad.internal

class ChartData {
    var index: Int = 0
    var x: String
    var y: Int = 0

    constructor(index: Int, x: String, y: Int) {
        this.index = index
        this.x = x
        this.y = y
    }
}
