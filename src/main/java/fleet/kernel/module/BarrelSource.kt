/*
 * Labels where a barrel comes from; equality is by string, so BarrelSource("SHIP") equals SHIP.
 */
package fleet.kernel.module

data class BarrelSource(val source: String) {
  companion object {
    val SHIP = BarrelSource("SHIP")
    val CONFIG = BarrelSource("CONFIG")
  }
}
