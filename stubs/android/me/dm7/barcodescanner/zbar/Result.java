// Stand-in for the dm7 ZBar barcode scanner: a scanned code.
package me.dm7.barcodescanner.zbar;

/**
 * Carries only the text; the library's Result also gives getBarcodeFormat().
 */
public class Result {
    String contents;

    public String getContents() {
        return contents;
    }
}
