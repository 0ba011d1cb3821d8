/*
 * Inherits all scanning behaviour from the library's CaptureActivity unchanged, as a separate
 * activity class.
 */
package com.calrino.easyinventory;

import com.journeyapps.barcodescanner.CaptureActivity;

public class CaptureActivityPortrait extends CaptureActivity {
}
