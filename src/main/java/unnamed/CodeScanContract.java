package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;

/**
 * Starts a barcode scanner app through the ZXing scan intent and reads back its "SCAN_RESULT".
 */
public class CodeScanContract extends ActivityResultContract<CodeScanOptions, CodeScanResult> {

    private static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";
    private static final String EXTRA_RESULT = "SCAN_RESULT";

    @Override
    public Intent createIntent(Context context, CodeScanOptions options) {
        return new Intent(ACTION_SCAN);
    }

    @Override
    public CodeScanResult parseResult(int resultCode, Intent intent) {
        if (resultCode != Activity.RESULT_OK || intent == null) {
            return new CodeScanResult(null);
        }
        return new CodeScanResult(intent.getStringExtra(EXTRA_RESULT));
    }
}
