// Local stand-in for QRGContents of the androidmads QRGenerator library, which is not served on the
// registry.
package androidmads.library.qrgenearator

object QRGContents {
    /**
     * Only the text type is defined, unlike the library, which also has email, phone and other
     * types.
     */
    object Type {
        const val TEXT = "TEXT_TYPE"
    }
}
