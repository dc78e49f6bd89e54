// Stand-in for Android's native PDF library, which Robolectric lacks (PdfRenderer's constructor
// fails there): Robolectric shadows of PdfRenderer and PdfRenderer.Page that hand the work to
// Apache PDFBox. Registered for every test and the example in robolectric.properties.
package com.mibelia.shadows

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.awt.image.BufferedImage
import java.io.FileInputStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.robolectric.util.ReflectionHelpers.callConstructor

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
  @RealObject lateinit var realRenderer: PdfRenderer
  lateinit var document: PDDocument

  /** Reads the whole document from the descriptor, which stays open for its owner to close. */
  @Implementation
  fun __constructor__(input: ParcelFileDescriptor) {
    document = Loader.loadPDF(FileInputStream(input.fileDescriptor).readBytes())
  }

  @Implementation
  fun getPageCount(): Int = document.numberOfPages

  @Implementation
  fun openPage(index: Int): PdfRenderer.Page {
    // No check that another page is still open, which Android rejects.
    require(index in 0 until document.numberOfPages) { "Invalid page index" }
    return callConstructor(
      PdfRenderer.Page::class.java,
      ClassParameter.from(PdfRenderer::class.java, realRenderer),
      ClassParameter.from(Int::class.javaPrimitiveType, index)
    )
  }

  @Implementation
  fun close() {
    // Leaves the descriptor open, though Android's renderer owns and closes it.
    document.close()
  }
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {
  private lateinit var document: PDDocument
  private var index = 0

  @Implementation
  fun __constructor__(renderer: PdfRenderer, index: Int) {
    this.document = Shadow.extract<ShadowPdfRenderer>(renderer).document
    this.index = index
  }

  /** The page's width in points (1/72 inch). */
  @Implementation
  fun getWidth(): Int = document.getPage(index).cropBox.width.toInt()

  @Implementation
  fun getHeight(): Int = document.getPage(index).cropBox.height.toInt()

  /** Draws the whole page over the bitmap's pixels, scaled to the bitmap's size. */
  @Implementation
  fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
    // destClip, transform and renderMode are ignored; Android applies them, fitting the page to
    // the bitmap only when transform is null.
    val width = destination.width
    val height = destination.height
    val pixels = IntArray(width * height)
    destination.getPixels(pixels, 0, width, 0, 0, width, height)
    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
    image.setRGB(0, 0, width, height, pixels, 0, width)
    // PDFBox first clears the page to the background colour, so it draws on a transparent layer
    // that then goes over the bitmap.
    val layer = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
    val graphics = layer.createGraphics()
    try {
      graphics.background = java.awt.Color(0, 0, 0, 0)
      PDFRenderer(document).renderPageToGraphics(
        index, graphics, width / getWidth().toFloat(), height / getHeight().toFloat()
      )
    } finally {
      graphics.dispose()
    }
    image.createGraphics().apply { drawImage(layer, 0, 0, null); dispose() }
    image.getRGB(0, 0, width, height, pixels, 0, width)
    destination.setPixels(pixels, 0, width, 0, 0, width, height)
  }

  /**
   * Empty, so the page stays usable after close, unlike Android.
   */
  @Implementation
  fun close() {}
}
