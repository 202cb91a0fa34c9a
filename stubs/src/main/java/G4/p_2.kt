/* Stand-in for OkHttp's request under the name Atualizador uses. */
package G4

import A4.j

class p_2(builder: j) {
    internal val request = builder.builder.build()
}
