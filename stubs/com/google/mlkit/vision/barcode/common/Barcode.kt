// Stand-in for ML Kit's Barcode (com.google.mlkit.vision.barcode.common): the decoded value alone.
package com.google.mlkit.vision.barcode.common

class Barcode internal constructor(val rawValue: String?)
