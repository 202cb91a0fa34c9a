/* Stand-in for media3's buffer allocator under the name PipController uses. */
package upstream

import androidx.media3.common.C
import androidx.media3.exoplayer.upstream.DefaultAllocator

class BufferAllocator {
    val allocator = DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE)
}
